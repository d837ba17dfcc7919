/*
 * Forwards ad events to one AdController held through a weak reference, so the dispatcher does not
 * keep the controller alive. Events are dropped when no listener was set or the controller has
 * been collected.
 */
package com.admixer.core;

import java.lang.ref.WeakReference;

class EventDispatcher
{
	protected WeakReference<AdController> listener;

	public void setListener(AdController listener)
	{
		this.listener = new WeakReference<AdController>(listener);
	}

	public void dispatchEvent(int event, int exType, int arg, Object obj)
	{
		if(listener == null) return;

		AdController listener = this.listener.get();
		if(listener != null) listener.handleSingleEvent(event, exType, arg, obj);
	}

	public void dispatchSimpleEvent(int event, int exType)
	{
		if(listener == null) return;

		AdController listener = this.listener.get();
		if(listener != null) listener.handleSingleEvent(event, exType, 0, null);
	}
}
