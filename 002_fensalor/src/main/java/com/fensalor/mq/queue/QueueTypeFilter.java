/*
 * Two shared filters split queue types. STORE_ABLE_FILTER accepts every type except Template, and
 * STORE_UNABLE_FILTER is its exact negation, accepting only Template.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.QueueType;

public interface QueueTypeFilter {
    public static final QueueTypeFilter STORE_ABLE_FILTER = new QueueTypeFilter() {
        @Override
        public boolean accept(QueueType type) {
            // A null type is not Template, so it is accepted.
            if (type == QueueType.Template) return false;
            return true;
        }
    };

    public static final QueueTypeFilter STORE_UNABLE_FILTER = new QueueTypeFilter() {
        @Override
        public boolean accept(QueueType type) {
            return !STORE_ABLE_FILTER.accept(type);
        }
    };

    public boolean accept(QueueType type);
}
