package com.norrevan.yes;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * A fresh id on each call, for request codes that must not collide.
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
