/*
 * Defines the wire format for a channel notification: an enum of channel action codes, and a
 * message that carries two 64-bit ids, a group id string and two lists of unsigned 64-bit values.
 * Built messages are not changed in place. All changes go through the nested Builder, which calls
 * copyOnWrite and then the message's private setters on its working instance. To serialize,
 * writeTo first has getSerializedSize cache the byte count, then writes each field that is not at
 * its default. To parse, the static parseFrom methods feed dynamicMethod's MERGE_FROM_STREAM case,
 * which reads tags until it sees tag 0 or an end-group tag. One shared, frozen default instance
 * seeds builders and parsers and supplies the value that clearGroupId resets to.
 */
package com.syroren.im._internals.proto;

/**
 * Holds no state of its own; it only groups ChannelAction, NotifyUserStatusChange and its
 * OrBuilder read view.
 */
public final class ChannelProto {

  /**
   * Protobuf enum {@code ChannelAction}
   */
    public enum ChannelAction
            implements com.google.protobuf.Internal.EnumLite {
        /**
         * <code>kChannel = 0;</code>
         */
        kChannel(0),
      /**
       * <code>kNotifyUinfoChange = 1000003;</code>
       */
        kNotifyUinfoChange(1000003),
      /**
       * <pre>
       * 用户的在线状态变化
       * </pre>
       *
       * <code>kNotifyUserOnlineStatusChange = 1000004;</code>
       */
        kNotifyUserOnlineStatusChange(1000004),
        /**
         * UNRECOGNIZED carries -1, which forNumber does not map back to any constant, so neither
         * forNumber nor the value map ever yields it; it is reachable only by naming it directly.
         */
        UNRECOGNIZED(-1),
        ;

      /**
       * <code>kChannel = 0;</code>
       */
        public static final int kChannel_VALUE = 0;
      /**
       * <code>kNotifyUinfoChange = 1000003;</code>
       */
        public static final int kNotifyUinfoChange_VALUE = 1000003;
      /**
       * <pre>
       * 用户的在线状态变化
       * </pre>
       *
       * <code>kNotifyUserOnlineStatusChange = 1000004;</code>
       */
        public static final int kNotifyUserOnlineStatusChange_VALUE = 1000004;


        /**
         * Returns the number given to the constructor, e.g. 1000003 for kNotifyUinfoChange;
         * UNRECOGNIZED returns -1, since no check is made here.
         */
        public final int getNumber() {
            return value;
        }

      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
        @java.lang.Deprecated
        public static ChannelAction valueOf(int value) {
            // Same as forNumber, so unknown numbers give null here too.
            return forNumber(value);
        }

        /**
         * Maps a wire number back to a constant by exact match. Any other number gives null rather
         * than UNRECOGNIZED, including -1 and numbers between the listed ones such as 1000000, so
         * callers must check for null.
         */
        public static ChannelAction forNumber(int value) {
            switch (value) {
                case 0:
                    return kChannel;
                case 1000003:
                    return kNotifyUinfoChange;
                case 1000004:
                    return kNotifyUserOnlineStatusChange;
                default:
                    return null;
            }
        }

        /**
         * Hands the protobuf runtime the value map it uses to resolve enum numbers.
         */
        public static com.google.protobuf.Internal.EnumLiteMap<ChannelAction>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Delegates straight to forNumber, so it also returns null for unknown numbers.
         */
        private static final com.google.protobuf.Internal.EnumLiteMap<
                ChannelAction> internalValueMap =
                new com.google.protobuf.Internal.EnumLiteMap<ChannelAction>() {
                    public ChannelAction findValueByNumber(int number) {
                        return ChannelAction.forNumber(number);
                    }
                };

        /**
         * Wire number of the constant, fixed at construction.
         */
        private final int value;

        private ChannelAction(int value) {
            this.value = value;
        }
    }

    /**
     * Read-only view that both the message and its Builder implement, so code can read fields from
     * either without knowing which one it holds.
     */
    public interface NotifyUserStatusChangeOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {

        /**
         * Field 1; reads 0 when unset, and zero is also the value writeTo leaves off the wire.
         */
        long getLogId();

        /**
         * Field 2, with the same zero default and omission rule as getLogId.
         */
        long getAppId();

      /**
       * <code>string groupId = 3;</code>
       * @return The groupId.
       */
        String getGroupId();
      /**
       * <code>string groupId = 3;</code>
       * @return The bytes for groupId.
       */
        com.google.protobuf.ByteString
        getGroupIdBytes();

      /**
       * @return A list containing the joinuids.
       */
        java.util.List<Long> getJoinuidsList();

      /**
       * @return The count of joinuids.
       */
        int getJoinuidsCount();
      /**
       * @param index The index of the element to return.
       * @return The joinuids at the given index.
       */
        long getJoinuids(int index);

      /**
       * @return A list containing the leaveuids.
       */
        java.util.List<Long> getLeaveuidsList();

      /**
       * @return The count of leaveuids.
       */
        int getLeaveuidsCount();
      /**
       * @param index The index of the element to return.
       * @return The leaveuids at the given index.
       */
        long getLeaveuids(int index);
    }

  /**
   * Protobuf type {@code NotifyUserStatusChange}
   */
    public static final class NotifyUserStatusChange extends
            com.google.protobuf.GeneratedMessageLite<
                    NotifyUserStatusChange, NotifyUserStatusChange.Builder> implements
            NotifyUserStatusChangeOrBuilder {
        /**
         * Used for the default instance and for NEW_MUTABLE_INSTANCE. It sets groupId to the empty
         * string and both lists to the runtime's shared empty long list, so no field starts null
         * and each list must be copied before its first add.
         */
        private NotifyUserStatusChange() {
            groupId_ = "";
            joinuids_ = emptyLongList();
            leaveuids_ = emptyLongList();
        }

        private int bitField0_;

        /**
         * With varint wire type 0 this gives tag 8 (1 << 3 | 0), which MERGE_FROM_STREAM matches.
         */
        public static final int LOG_ID_FIELD_NUMBER = 1;
        private long logId_;

        @Override
        public long getLogId() {
            return logId_;
        }

        /**
         * @param value The logId to set.
         */
        private void setLogId(long value) {

            // Private: only the Builder reaches this, after copyOnWrite.
            logId_ = value;
        }

        private void clearLogId() {

            // Resetting to 0 also drops the field from the output, because writeTo skips zero.
            logId_ = 0L;
        }

        /**
         * Field 2 with varint wire type gives tag 16 (2 << 3 | 0).
         */
        public static final int APP_ID_FIELD_NUMBER = 2;
        private long appId_;

        @Override
        public long getAppId() {
            return appId_;
        }

        /**
         * @param value The appId to set.
         */
        private void setAppId(long value) {

            appId_ = value;
        }

        private void clearAppId() {

            appId_ = 0L;
        }

        /**
         * Field 3 is length-delimited (wire type 2), giving tag 26 (3 << 3 | 2).
         */
        public static final int GROUP_ID_FIELD_NUMBER = 3;
        /**
         * Starts as the empty string, and both setters reject null, so this stays non-null.
         */
        private String groupId_;

        /**
         * <code>string groupId = 3;</code>
         * @return The groupId.
         */
        @Override
        public String getGroupId() {
            return groupId_;
        }
        /**
         * <code>string groupId = 3;</code>
         * @return The bytes for groupId.
         */
        @Override
        public com.google.protobuf.ByteString
        getGroupIdBytes() {
            // Encodes the stored String into a new UTF-8 ByteString on every call, so each call
            // pays the encoding cost again.
            return com.google.protobuf.ByteString.copyFromUtf8(groupId_);
        }
        /**
         * <code>string groupId = 3;</code>
         * @param value The groupId to set.
         */
        private void setGroupId(
                String value) {
            // Null is rejected up front because writeTo, getSerializedSize and VISIT call isEmpty
            // on groupId_ without a null check.
            if (value == null) { throw new NullPointerException(); }

            groupId_ = value;
        }
        /**
         * <code>string groupId = 3;</code>
         */
        private void clearGroupId() {

            // The default instance's groupId is the empty string set by the private constructor,
            // so this resets the field to empty.
            groupId_ = getDefaultInstance().getGroupId();
        }
        /**
         * <code>string groupId = 3;</code>
         * @param value The bytes for groupId to set.
         */
        private void setGroupIdBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) { throw new NullPointerException(); }
            // Rejects bytes that are not valid UTF-8 before decoding, so the stored String encodes
            // back to the same bytes.
            checkByteStringIsUtf8(value);
            groupId_ = value.toStringUtf8();

        }

        /**
         * Field 4 is read as varint tag 32 when elements arrive one by one and as length-delimited
         * tag 34 when packed; writeTo only emits the one-by-one form.
         */
        public static final int JOINUIDS_FIELD_NUMBER = 4;
        /**
         * May point at an unmodifiable list, either the shared empty one or one frozen by
         * MAKE_IMMUTABLE, so every mutator calls ensureJoinuidsIsMutable first.
         */
        private com.google.protobuf.Internal.LongList joinuids_;
        /**
         * @return A list containing the joinuids.
         */
        @Override
        public java.util.List<Long>
        getJoinuidsList() {
            // Returns the internal list itself. On a built message it has been frozen by
            // MAKE_IMMUTABLE; the Builder wraps it in an unmodifiable view instead.
            return joinuids_;
        }
        /**
         * @return The count of joinuids.
         */
        @Override
        public int getJoinuidsCount() {
            return joinuids_.size();
        }
        /**
         * @param index The index of the element to return.
         * @return The joinuids at the given index.
         */
        @Override
        public long getJoinuids(int index) {
            // Reads the primitive long directly, which avoids the boxed Long that
            // getJoinuidsList().get(index) would return.
            return joinuids_.getLong(index);
        }
        /**
         * Copy on first write: if the current list cannot be modified, it is replaced by a mutable
         * copy holding the same elements, so the shared or frozen list itself is never changed.
         */
        private void ensureJoinuidsIsMutable() {
            com.google.protobuf.Internal.LongList tmp = joinuids_;
            if (!tmp.isModifiable()) {
                joinuids_ =
                        com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
            }
        }
        /**
         * @param index The index to set the value at.
         * @param value The joinuids to set.
         */
        private void setJoinuids(
                int index, long value) {
            ensureJoinuidsIsMutable();
            // setLong replaces an existing element and does not grow the list, so index must be
            // below getJoinuidsCount().
            joinuids_.setLong(index, value);
        }
        /**
         * @param value The joinuids to add.
         */
        private void addJoinuids(long value) {
            ensureJoinuidsIsMutable();
            joinuids_.addLong(value);
        }
        /**
         * @param values The joinuids to add.
         */
        private void addAllJoinuids(
                Iterable<? extends Long> values) {
            ensureJoinuidsIsMutable();
            // Appends each element of values, in iteration order, to the list just made mutable.
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, joinuids_);
        }
        private void clearJoinuids() {
            // Swaps in the shared empty list instead of clearing in place, so a list obtained
            // earlier from getJoinuidsList keeps its elements.
            joinuids_ = emptyLongList();
        }

        /**
         * Field 5 uses tag 40 for single varints and tag 42 for packed blocks, mirroring joinuids.
         */
        public static final int LEAVEUIDS_FIELD_NUMBER = 5;
        private com.google.protobuf.Internal.LongList leaveuids_;
        /**
         * @return A list containing the leaveuids.
         */
        @Override
        public java.util.List<Long>
        getLeaveuidsList() {
            return leaveuids_;
        }
        /**
         * @return The count of leaveuids.
         */
        @Override
        public int getLeaveuidsCount() {
            return leaveuids_.size();
        }
        /**
         * @param index The index of the element to return.
         * @return The leaveuids at the given index.
         */
        @Override
        public long getLeaveuids(int index) {
            return leaveuids_.getLong(index);
        }
        private void ensureLeaveuidsIsMutable() {
            // Same copy-on-first-write step as ensureJoinuidsIsMutable.
            com.google.protobuf.Internal.LongList tmp = leaveuids_;
            if (!tmp.isModifiable()) {
                leaveuids_ =
                        com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
            }
        }
        /**
         * @param index The index to set the value at.
         * @param value The leaveuids to set.
         */
        private void setLeaveuids(
                int index, long value) {
            ensureLeaveuidsIsMutable();
            leaveuids_.setLong(index, value);
        }
        /**
         * @param value The leaveuids to add.
         */
        private void addLeaveuids(long value) {
            ensureLeaveuidsIsMutable();
            leaveuids_.addLong(value);
        }
        /**
         * @param values The leaveuids to add.
         */
        private void addAllLeaveuids(
                Iterable<? extends Long> values) {
            ensureLeaveuidsIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, leaveuids_);
        }
        private void clearLeaveuids() {
            // Replaces the list rather than clearing it, as clearJoinuids does.
            leaveuids_ = emptyLongList();
        }

        /**
         * Writes fields in ascending field-number order. It omits logId and appId when 0 and
         * groupId when empty, so a message with every field at its default encodes to zero bytes.
         */
        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Computes and caches memoizedSerializedSize before any bytes are written; the
            // returned value is not needed here.
            getSerializedSize();
            if (logId_ != 0L) {
                // writeInt64 encodes a negative value as a ten-byte varint, e.g. logId -1 takes 10
                // bytes plus its 1-byte tag.
                output.writeInt64(1, logId_);
            }
            if (appId_ != 0L) {
                output.writeInt64(2, appId_);
            }
            if (!groupId_.isEmpty()) {
                output.writeString(3, getGroupId());
            }
            // Each element gets its own tag byte (32) followed by a varint, which is the
            // non-packed form; parsing accepts this form as well as packed tag 34.
            for (int i = 0; i < joinuids_.size(); i++) {
                output.writeUInt64(4, joinuids_.getLong(i));
            }
            for (int i = 0; i < leaveuids_.size(); i++) {
                output.writeUInt64(5, leaveuids_.getLong(i));
            }
        }

        /**
         * Returns the cached size when memoizedSerializedSize is not -1. Otherwise it sums tag and
         * payload bytes for each field, skipping defaults by the same rules as writeTo, then
         * caches the total.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (logId_ != 0L) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(1, logId_);
            }
            if (appId_ != 0L) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(2, appId_);
            }
            if (!groupId_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream
                        .computeStringSize(3, getGroupId());
            }
            {
                int dataSize = 0;
                for (int i = 0; i < joinuids_.size(); i++) {
                    dataSize += com.google.protobuf.CodedOutputStream
                            .computeUInt64SizeNoTag(joinuids_.getLong(i));
                }
                size += dataSize;
                // The 1 is the tag byte writeTo puts before every element; one byte is enough
                // because field 4 with wire type 0 encodes to tag 32, which is below 128.
                size += 1 * getJoinuidsList().size();
            }
            {
                int dataSize = 0;
                for (int i = 0; i < leaveuids_.size(); i++) {
                    dataSize += com.google.protobuf.CodedOutputStream
                            .computeUInt64SizeNoTag(leaveuids_.getLong(i));
                }
                size += dataSize;
                // Same one-byte-per-element tag count for field 5, whose tag 40 also fits in one
                // byte.
                size += 1 * getLeaveuidsList().size();
            }
            // Cached so that later calls, including the one at the start of writeTo, return
            // without recomputing.
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Each parseFrom overload passes DEFAULT_INSTANCE and the input to
         * GeneratedMessageLite.parseFrom, which creates a fresh instance and fills it through the
         * MERGE_FROM_STREAM case of dynamicMethod; malformed input surfaces as
         * InvalidProtocolBufferException.
         */
        public static NotifyUserStatusChange parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        /**
         * The registry is passed along unchanged; registerAllExtensions shows this file adds
         * nothing to one.
         */
        public static NotifyUserStatusChange parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static NotifyUserStatusChange parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static NotifyUserStatusChange parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static NotifyUserStatusChange parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static NotifyUserStatusChange parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix first and then parses only that many bytes, so several
         * messages can be read one after another from one stream.
         */
        public static NotifyUserStatusChange parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static NotifyUserStatusChange parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static NotifyUserStatusChange parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static NotifyUserStatusChange parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Starts from the default instance, so every field of a new builder reads as 0, the empty
         * string or an empty list.
         */
        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(NotifyUserStatusChange prototype) {
            // Starts from the defaults, then merges prototype in: its nonzero or non-empty scalars
            // are copied and its list elements appended.
            return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * Protobuf type {@code NotifyUserStatusChange}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        NotifyUserStatusChange, Builder> implements
                NotifyUserStatusChangeOrBuilder {
            /**
             * Holds a working message instance. Each mutator calls copyOnWrite first so a message
             * already returned by build() is copied rather than changed, then delegates to the
             * message's private setter and returns this for chaining.
             */
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            @Override
            public long getLogId() {
                // Getters read the working instance directly and need no copy.
                return instance.getLogId();
            }
            /**
             * @param value The logId to set.
             */
            public Builder setLogId(long value) {
                copyOnWrite();
                instance.setLogId(value);
                return this;
            }
            public Builder clearLogId() {
                copyOnWrite();
                instance.clearLogId();
                return this;
            }

            @Override
            public long getAppId() {
                return instance.getAppId();
            }
            /**
             * @param value The appId to set.
             */
            public Builder setAppId(long value) {
                copyOnWrite();
                instance.setAppId(value);
                return this;
            }
            public Builder clearAppId() {
                copyOnWrite();
                instance.clearAppId();
                return this;
            }

            /**
             * <code>string groupId = 3;</code>
             * @return The groupId.
             */
            @Override
            public String getGroupId() {
                return instance.getGroupId();
            }
            /**
             * <code>string groupId = 3;</code>
             * @return The bytes for groupId.
             */
            @Override
            public com.google.protobuf.ByteString
            getGroupIdBytes() {
                return instance.getGroupIdBytes();
            }
            /**
             * <code>string groupId = 3;</code>
             * @param value The groupId to set.
             */
            public Builder setGroupId(
                    String value) {
                copyOnWrite();
                instance.setGroupId(value);
                return this;
            }
            /**
             * <code>string groupId = 3;</code>
             */
            public Builder clearGroupId() {
                copyOnWrite();
                instance.clearGroupId();
                return this;
            }
            /**
             * <code>string groupId = 3;</code>
             * @param value The bytes for groupId to set.
             */
            public Builder setGroupIdBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setGroupIdBytes(value);
                return this;
            }

            /**
             * @return A list containing the joinuids.
             */
            @Override
            public java.util.List<Long>
            getJoinuidsList() {
                // Wrapped in an unmodifiable view so callers cannot add elements without going
                // through copyOnWrite and the instance's mutators.
                return java.util.Collections.unmodifiableList(
                        instance.getJoinuidsList());
            }
            /**
             * @return The count of joinuids.
             */
            @Override
            public int getJoinuidsCount() {
                return instance.getJoinuidsCount();
            }
            /**
             * @param index The index of the element to return.
             * @return The joinuids at the given index.
             */
            @Override
            public long getJoinuids(int index) {
                return instance.getJoinuids(index);
            }
            /**
             * @param index The index to set the value at.
             * @param value The joinuids to set.
             */
            public Builder setJoinuids(
                    int index, long value) {
                // index must refer to an existing element; use addJoinuids to grow the list.
                copyOnWrite();
                instance.setJoinuids(index, value);
                return this;
            }
            /**
             * @param value The joinuids to add.
             */
            public Builder addJoinuids(long value) {
                copyOnWrite();
                instance.addJoinuids(value);
                return this;
            }
            /**
             * @param values The joinuids to add.
             */
            public Builder addAllJoinuids(
                    Iterable<? extends Long> values) {
                // Appends after any elements already present; call clearJoinuids first to replace
                // the contents.
                copyOnWrite();
                instance.addAllJoinuids(values);
                return this;
            }
            public Builder clearJoinuids() {
                copyOnWrite();
                instance.clearJoinuids();
                return this;
            }

            /**
             * @return A list containing the leaveuids.
             */
            @Override
            public java.util.List<Long>
            getLeaveuidsList() {
                return java.util.Collections.unmodifiableList(
                        instance.getLeaveuidsList());
            }
            /**
             * @return The count of leaveuids.
             */
            @Override
            public int getLeaveuidsCount() {
                return instance.getLeaveuidsCount();
            }
            /**
             * @param index The index of the element to return.
             * @return The leaveuids at the given index.
             */
            @Override
            public long getLeaveuids(int index) {
                return instance.getLeaveuids(index);
            }
            /**
             * @param index The index to set the value at.
             * @param value The leaveuids to set.
             */
            public Builder setLeaveuids(
                    int index, long value) {
                // Same rule as setJoinuids: index must be below getLeaveuidsCount().
                copyOnWrite();
                instance.setLeaveuids(index, value);
                return this;
            }
            /**
             * @param value The leaveuids to add.
             */
            public Builder addLeaveuids(long value) {
                copyOnWrite();
                instance.addLeaveuids(value);
                return this;
            }
            /**
             * @param values The leaveuids to add.
             */
            public Builder addAllLeaveuids(
                    Iterable<? extends Long> values) {
                copyOnWrite();
                instance.addAllLeaveuids(values);
                return this;
            }
            public Builder clearLeaveuids() {
                copyOnWrite();
                instance.clearLeaveuids();
                return this;
            }
        }
        /**
         * Single entry point the protobuf runtime calls for lifecycle steps: creating instances
         * and builders, freezing, merging, parsing, and fetching the default instance or parser.
         * method selects the step, and arg0 and arg1 carry inputs only for the cases that read
         * them.
         */
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new NotifyUserStatusChange();
                }
                case IS_INITIALIZED: {
                    // A non-null result reports the message as initialized; no field here is
                    // required, so no check is made.
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // Freezes both lists so a built message's getters hand out read-only lists;
                    // the scalars and the String need no freezing.
                    joinuids_.makeImmutable();
                    leaveuids_.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case VISIT: {
                    // The visitor drives merging. For scalars, each boolean says whether that side
                    // differs from its default, so a merge takes other's logId only when it is
                    // nonzero.
                    Visitor visitor = (Visitor) arg0;
                    NotifyUserStatusChange other = (NotifyUserStatusChange) arg1;
                    logId_ = visitor.visitLong(logId_ != 0L, logId_,
                            other.logId_ != 0L, other.logId_);
                    appId_ = visitor.visitLong(appId_ != 0L, appId_,
                            other.appId_ != 0L, other.appId_);
                    groupId_ = visitor.visitString(!groupId_.isEmpty(), groupId_,
                            !other.groupId_.isEmpty(), other.groupId_);
                    // For lists, the visitor combines this list with other's; a merge appends
                    // other's elements.
                    joinuids_ = visitor.visitLongList(joinuids_, other.joinuids_);
                    leaveuids_ = visitor.visitLongList(leaveuids_, other.leaveuids_);
                    // bitField0_ values are combined only when the visitor is the merge visitor.
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor
                            .INSTANCE) {
                        bitField0_ |= other.bitField0_;
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input =
                            (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry =
                            (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    try {
                        while (!done) {
                            // A tag is field number << 3 | wire type; e.g. 26 is field 3 (3 << 3 =
                            // 24) with length-delimited type 2.
                            int tag = input.readTag();
                            switch (tag) {
                                // readTag returns 0 when the input has no more bytes, which ends
                                // the loop.
                                case 0:
                                    done = true;
                                    break;
                                default: {
                                    // Fields with unknown tags are skipped, not kept. skipField
                                    // returns false on an end-group tag, which also ends this
                                    // message.
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                                case 8: {

                                    // A later occurrence of the same tag overwrites the earlier
                                    // value, so the last one wins.
                                    logId_ = input.readInt64();
                                    break;
                                }
                                case 16: {

                                    appId_ = input.readInt64();
                                    break;
                                }
                                case 26: {
                                    // Rejects invalid UTF-8 while parsing, matching the check in
                                    // setGroupIdBytes.
                                    String s = input.readStringRequireUtf8();

                                    groupId_ = s;
                                    break;
                                }
                                case 32: {
                                    // Copies before the first add, since a fresh instance starts
                                    // with the shared immutable empty list.
                                    if (!joinuids_.isModifiable()) {
                                        joinuids_ =
                                                com.google.protobuf.GeneratedMessageLite.mutableCopy(joinuids_);
                                    }
                                    // readUInt64 returns the raw 64 bits, so values at or above
                                    // 2^63 show up as negative Java longs.
                                    joinuids_.addLong(input.readUInt64());
                                    break;
                                }
                                case 34: {
                                    // packed encoding
                                    int length = input.readRawVarint32();
                                    // pushLimit confines reads to the packed block's length and
                                    // returns the previous limit; popLimit restores that limit
                                    // afterwards so the fields that follow are read normally.
                                    int limit = input.pushLimit(length);
                                    // The copy is skipped for an empty packed block, leaving the
                                    // shared empty list untouched.
                                    if (!joinuids_.isModifiable() &&
                                            input.getBytesUntilLimit() > 0) {
                                        joinuids_ =
                                                com.google.protobuf.GeneratedMessageLite.mutableCopy(joinuids_);
                                    }
                                    // Reads varints until the block's bytes are used up; e.g. a
                                    // 3-byte block holding 01 AC 02 yields 1 and 300.
                                    while (input.getBytesUntilLimit() > 0) {
                                        joinuids_.addLong(input.readUInt64());
                                    }
                                    input.popLimit(limit);
                                    break;
                                }
                                // Field 5 is handled the same way tags 32 and 34 handle field 4.
                                case 40: {
                                    if (!leaveuids_.isModifiable()) {
                                        leaveuids_ =
                                                com.google.protobuf.GeneratedMessageLite.mutableCopy(leaveuids_);
                                    }
                                    leaveuids_.addLong(input.readUInt64());
                                    break;
                                }
                                case 42: {
                                    // packed encoding
                                    int length = input.readRawVarint32();
                                    int limit = input.pushLimit(length);
                                    if (!leaveuids_.isModifiable() &&
                                            input.getBytesUntilLimit() > 0) {
                                        leaveuids_ =
                                                com.google.protobuf.GeneratedMessageLite.mutableCopy(leaveuids_);
                                    }
                                    while (input.getBytesUntilLimit() > 0) {
                                        leaveuids_.addLong(input.readUInt64());
                                    }
                                    input.popLimit(limit);
                                    break;
                                }
                            }
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // Parse errors are carried out as a RuntimeException holding the partly
                        // filled message; the runtime's parse methods unwrap them back into
                        // InvalidProtocolBufferException.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (java.io.IOException e) {
                        // Other I/O errors are first turned into an InvalidProtocolBufferException
                        // with the same message, then wrapped the same way.
                        throw new RuntimeException(
                                new com.google.protobuf.InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // fall through
                case GET_DEFAULT_INSTANCE: {
                    // A successful stream merge falls into this case too. The default instance
                    // returned here is not the parse result; the parsed data is in this object.
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked locking. The volatile PARSER makes the instance created
                    // inside the lock visible to threads that skip the lock, and the second null
                    // check keeps two threads from each creating one.
                    if (PARSER == null) {
                        synchronized (NotifyUserStatusChange.class) {
                            if (PARSER == null) {
                                PARSER =
                                        new DefaultInstanceBasedParser<NotifyUserStatusChange>(
                                                DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                }
            }
            // Any method value not matched by a case above ends here.
            throw new UnsupportedOperationException();
        }


        /**
         * Shared instance with every field at its default. Builders and parsers start from it, and
         * clearGroupId reads its empty string.
         */
        private static final NotifyUserStatusChange DEFAULT_INSTANCE;
        static {
            NotifyUserStatusChange defaultInstance = new NotifyUserStatusChange();
            DEFAULT_INSTANCE = defaultInstance;
            // Freezing runs MAKE_IMMUTABLE, so even this instance's lists reject writes.
            defaultInstance.makeImmutable();
        }

        public static NotifyUserStatusChange getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Created lazily by the GET_PARSER case; volatile for the double-checked locking there.
         */
        private static volatile com.google.protobuf.Parser<NotifyUserStatusChange> PARSER;

        public static com.google.protobuf.Parser<NotifyUserStatusChange> parser() {
            // getParserForType asks dynamicMethod for GET_PARSER, so the first call creates the
            // shared parser.
            return DEFAULT_INSTANCE.getParserForType();
        }
    }


    /**
     * Does nothing, because this file declares no extensions to add to registry.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }
}
