package com.google.firebase.firestore.e;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Stand-in for the Cloud Firestore SDK's internal message-or-builder interface, which no registry
 * reached here serves; com.google.b.a.zzt and its builder implement it.
 */
public interface zzb extends MessageLiteOrBuilder {
}
