/*
 * Hands out small integer tokens, where each token is the index of a TokenElement slot marked
 * either idle or in use. applyToken scans forward from pos for the first idle slot, and adds one
 * busy slot at the end when none is free. releaseToken marks a slot idle and moves pos back to it,
 * so freed low numbers are reused first. Once the list grows beyond max, it trims idle slots from
 * the end down to init. One ReentrantLock guards both the list and pos.
 */
package com.fensalor.mq.util;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Token {
    private final int init;
    private final int max;
    private final Lock lock;
    private final ArrayList<TokenElement> tokens;
    /**
     * Start index for the next scan; every slot below it is in use, because applyToken moves it
     * just past the slot it takes and releaseToken lowers it to the slot it frees.
     */
    private int pos;

    /**
     * Creates init idle slots numbered 0 to init-1; trim never shrinks the list below init,
     * whatever max is.
     */
    public Token(int init, int max) {
        this.lock = new ReentrantLock();
        this.init = init;
        this.max = max;
        this.tokens = new ArrayList<TokenElement>(init);

        // 初始化令牌
        for (int i = 0; i < init; i++) {
            tokens.add(new TokenElement(i));
        }
        // 下一次查找空闲令牌的起始位置
        this.pos = 0;
    }

    public Token() {
        this(16, 32);
    }

    /**
     * Example: with init 2, both tokens taken and pos 2, the scan finds nothing, so slot 2 is
     * added as busy and 2 is returned, while pos stays 2 and the next call scans past it.
     */
    public int applyToken() {
        lock.lock();
        try {
            // 查找空闲令牌
            int size = tokens.size();
            for (int pos = this.pos; pos < size; pos++) {
                TokenElement element = tokens.get(pos);
                if (element.isIdle()) {
                    element.setIdle(false);
                    this.pos = pos + 1; // 设置下一次查找空闲令牌的起始位置
                    return element.getToken();
                }
            }
            // 新增一个令牌
            TokenElement element = new TokenElement(size, false);
            tokens.add(element);

            return size;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false for a token beyond the list or one that is already idle, so a double release
     * does nothing.
     */
    public boolean releaseToken(int pos) {
        lock.lock();
        try {
            int size = tokens.size();
            if (pos >= size) {
                return false;
            }
            TokenElement element = tokens.get(pos);
            if (element.isIdle()) {
                return false;
            }
            element.setIdle(true);

            if (this.pos > pos) {
                this.pos = pos;
            }

            // Example: with init 16, max 32 and 33 slots, releasing token 32 removes it, then any
            // idle slots before it, stopping at the first busy one or at index 16.
            if (size > max) {
                this.trim(size);
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return tokens.size();
        } finally {
            lock.unlock();
        }
    }

    private void trim(final int size) {
        int index = size - 1;
        while (index >= init) {
            TokenElement element = tokens.get(index);
            if (!element.isIdle()) {
                break;
            }
            tokens.remove(index);
            index--;
        }
        // Also shrinks the backing array's capacity to match the shortened list.
        tokens.trimToSize();
    }

    /**
     * 初始令牌数量
     * @return 初始令牌数
     */
    public int getInit() {
        return init;
    }

    /**
     * 令牌最大数量
     * @return 令牌最大数
     */
    public int getMax() {
        return max;
    }

    /**
     * 下一个查找空闲的位置
     * @return 位置
     */
    public int getPos() {
        lock.lock();
        try {
            return pos;
        } finally {
            lock.unlock();
        }
    }

    public String toString() {
        // size() and getPos() each take the lock separately, so the two values can come from
        // different moments.
        return String.format("size=%d,pos=%d,init=%d,max=%d", size(), getPos(), init, max);
    }

    /**
     * Has no locking of its own; it is read and changed only while Token's lock is held.
     */
    private static class TokenElement {
        private final int token;
        private boolean idle;

        TokenElement(int token) {
            this(token, true);
        }

        TokenElement(int token, boolean idle) {
            this.token = token;
            this.idle = idle;
        }

        int getToken() {
            return this.token;
        }

        boolean isIdle() {
            return this.idle;
        }

        void setIdle(boolean idle) {
            this.idle = idle;
        }
    }
}
