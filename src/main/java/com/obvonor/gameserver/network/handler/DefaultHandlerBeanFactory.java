package com.obvonor.gameserver.network.handler;

/**
 * Needs an accessible no-arg constructor; any failure returns null instead of throwing.
 */
public class DefaultHandlerBeanFactory implements HandlerBeanFactory {

	@Override
	public Object create(@SuppressWarnings("rawtypes") Class cls) {
		try {
			return cls.newInstance();
		} catch (Exception e) {
			return null;
		}
	}

}
