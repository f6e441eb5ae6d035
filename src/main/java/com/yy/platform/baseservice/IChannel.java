package com.yy.platform.baseservice;

/**
 * The service channel that init and getInstance hand out.
 */
public interface IChannel {
}
