/*
 * Contract for commands: execute starts the work and cancel stops it. The listener receives the
 * command so it can check getErrorCode against ERR_SUCCESS.
 */
package com.admixer.common.command;

public interface Command
{
	public static interface OnCommandCompletedListener
	{
		public abstract void onCommandCompleted(Command command);
	}

	static public final int ERR_SUCCESS = 0;

	public abstract void execute();
	
	public abstract void cancel();

	public abstract void setOnCommandResult(OnCommandCompletedListener listener);

	public abstract int getErrorCode();

	public abstract int getTag();
	public abstract void setTag(int tag);
	
	public abstract Object getData();
	public abstract void setData(Object data);
}
