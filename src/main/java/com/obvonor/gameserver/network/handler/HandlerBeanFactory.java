/*
 * Supplies the target object for each non-static handler call.
 */
package com.obvonor.gameserver.network.handler;

public interface HandlerBeanFactory {

	public Object create(Class cls);
}
