/*
 * Takes message sources one at a time through addSource.
 */
package com.syroren.im.service;

import com.syroren.im._internals.mq.Source;

/**
 * Message queue: the sources incoming messages are fetched from.
 */
public interface MQService {
    void addSource(Source source);
}
