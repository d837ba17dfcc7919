/*
 * Tests the command classes against the local server or raw sockets. run attaches a listener that
 * records each completed command, executes the command and waits until it is recorded. The tests
 * check ApiCommand's parsing and errors, HttpCommand's retries, timeout, caching and cancellation,
 * and DelayedCommand's timing on the main looper, each through the command's getters after it
 * completes.
 */
package com.admixer.common.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.admixer.SdkTestBase;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class CommandsTest extends SdkTestBase {
	final List<Command> completed = new ArrayList<>();
	final Command.OnCommandCompletedListener listener = completed::add;

	<T extends Command> T run(T command) {
		// The listener is attached before execute, so the command cannot complete before anyone is
		// listening; the generic return gives callers back the same command type for its getters.
		command.setOnCommandResult(listener);
		command.execute();
		waitFor(() -> completed.contains(command));
		return command;
	}

	@Test
	public void apiCommandReadsTheServersAnswer() throws Exception {
		// error_code arrives as the string "7", and getErrorCode still gives the int 7.
		String answer = "{\"error_code\":\"7\",\"error_msg\":\"bad unit\",\"body\":{\"k\":1}}";
		server.answer("api", answer);
		ApiCommand command = new ApiCommand(context(), server.url("api"));
		command.setCacheEnabled(true);
		run(command);
		assertEquals(7, command.getErrorCode());
		assertEquals("bad unit", command.getErrorMessage());
		assertEquals(1, command.getBody().getInt("k"));
		// The response hash is the SHA-1 of the raw UTF-8 answer, written as lowercase hex with
		// two digits per byte through %02x.
		StringBuilder sha1 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(answer.getBytes(StandardCharsets.UTF_8)))
			sha1.append(String.format("%02x", b));
		assertEquals(sha1.toString(), command.getResponseHash());

		server.answer("api", "<html>not json</html>");
		ApiCommand notJson = run(new ApiCommand(context(), server.url("api")));
		// A body that is not JSON gives 3002, and a path that does not exist gives its HTTP
		// status, here 404.
		assertEquals(3002, notJson.getErrorCode());
		assertEquals("Invalid JSON Format", notJson.getErrorMessage());

		ApiCommand missing = run(new ApiCommand(context(), server.url("missing")));
		assertEquals(404, missing.getErrorCode());
	}

	@Test
	public void withoutANetworkApiCommandAnswersNoConnection() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric then reports no active network, so the command ends with 3000 before any
		// request reaches the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		ApiCommand command = run(new ApiCommand(context(), server.url("api")));
		assertEquals(3000, command.getErrorCode());
		assertEquals("No Connection", command.getErrorMessage());
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void aFailingRequestIsSentAgainRetryCountTimes() {
		HttpCommand command = new HttpCommand();
		command.setUrl(server.url("missing"));
		command.setRetryCount(2);
		run(command);
		assertEquals(404, command.getErrorCode());
		// One first attempt plus two retries makes three requests, and the last status, 404, is
		// kept.
		assertEquals(3, server.requests().size());
	}

	@Test
	public void aServerThatNeverAnswersEndsTheRequestAtItsTimeout() throws Exception {
		// The socket has a backlog of 1 and nothing calls accept, so the connection is made but no
		// answer ever comes; with a 500 ms timeout the command ends with -1.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			HttpCommand command = new HttpCommand();
			command.setUrl("http://127.0.0.1:" + silent.getLocalPort() + "/sdk/api");
			command.setTimeout(500);
			run(command);
			assertEquals(-1, command.getErrorCode());
		}
	}

	@Test
	public void aDownloadCancelledHalfwayLeavesNoCacheFile() throws Exception {
		File cache = new File(context().getFilesDir(), "cached");
		// Holds back the second half of the body until the command has been cancelled.
		CountDownLatch rest = new CountDownLatch(1);
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = slow.accept()) {
					OutputStream out = socket.getOutputStream();
					// Content-Length says 10 bytes but only 5 are sent, so the reader blocks
					// halfway through the body.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n12345".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					rest.await();
					out.write("67890".getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} catch (Exception e) {
				}
			}).start();
			HttpCommand command = new HttpCommand();
			command.setUrl("http://127.0.0.1:" + slow.getLocalPort() + "/sdk/api");
			command.setCachePath(cache.getPath());
			command.execute();
			// The download is written to the cache path plus "__"; once that file exists, the
			// download has begun writing there and not to the cache path itself.
			waitFor(() -> new File(cache.getPath() + "__").exists());
			// The worker thread is taken before cancel, so the test can join it after releasing
			// the rest of the body.
			Thread worker = command.worker;
			command.cancel();
			rest.countDown();
			worker.join(5000);
			// Even after the remaining five bytes arrive, the cancelled download never becomes the
			// cache file.
			assertFalse(cache.exists());
		}
	}

	@Test
	public void thePresentCacheFileAnswersWithoutARequest() throws Exception {
		File cache = new File(context().getFilesDir(), "cached");
		// With useCache set and this file present, the content comes from disk, isFromCache is
		// true and the server sees no request.
		Files.write(cache.toPath(), "cached text".getBytes(StandardCharsets.UTF_8));
		HttpCommand command = new HttpCommand();
		command.setUrl(server.url("api"));
		command.setCachePath(cache.getPath());
		command.setUseCache(true);
		run(command);
		assertTrue(command.isFromCache());
		assertEquals("cached text", command.getContent());
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void delayedCommandFiresOnceAfterItsDelayAndNotAfterCancel() {
		DelayedCommand command = new DelayedCommand(1000);
		command.setOnCommandResult(listener);
		command.execute();
		// The looper clock is advanced by hand: at 900 ms the 1000 ms delay has not passed, and
		// after five more seconds the command has fired exactly once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertTrue(completed.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, completed.size());

		DelayedCommand cancelled = new DelayedCommand(1000);
		cancelled.setOnCommandResult(listener);
		cancelled.execute();
		// Cancelled before the looper runs, so the count stays at 1 even after the delay has
		// passed.
		cancelled.cancel();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, completed.size());
	}
}
