package com.obvonor.gameserver.network.handler;

/**
 * Needs an accessible no-arg constructor; a failure is thrown with its cause.
 */
public class DefaultHandlerBeanFactory implements HandlerBeanFactory {

	@Override
	public Object create(@SuppressWarnings("rawtypes") Class cls) {
		try {
			return cls.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
