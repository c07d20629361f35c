/*
 * Defines a protobuf-lite message with two int32 fields, numbered 1 and 2, that can be written to,
 * sized for and read from the protobuf wire format. A single shared instance built at class load
 * is made immutable and serves as the prototype for the builder and the parser. The runtime drives
 * parsing, merging and building through dynamicMethod, while writeTo and getSerializedSize encode
 * the same zero-skipping rule.
 */
package com.google.b.a;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class zzt extends GeneratedMessageLite<zzt, zzt.zza> {
    /**
     * Created before the static block at the bottom runs, so it is only made immutable after
     * construction.
     */
    private static final zzt zzc = new zzt();
    /**
     * Volatile so that the double-checked creation in GET_PARSER publishes a fully built parser to
     * other threads.
     */
    private static volatile Parser<zzt> zzd;
    private int zza;
    private int zzb;

    public static final class zza extends com.google.protobuf.GeneratedMessageLite.Builder<zzt, zza> {
        zza(byte b) {
            this();
        }

        private zza() {
            super(zzt.zzc);
        }
    }

    private zzt() {
    }

    public final int zza() {
        return this.zza;
    }

    public final int zzb() {
        return this.zzb;
    }

    @Override
    public final void writeTo(CodedOutputStream codedOutputStream) throws IOException {
        // A zero value is not written, so a zero and an absent field read back the same.
        if (this.zza != 0) {
            codedOutputStream.writeInt32(1, this.zza);
        }
        if (this.zzb != 0) {
            codedOutputStream.writeInt32(2, this.zzb);
        }
    }

    @Override
    public final int getSerializedSize() {
        // A value of -1 means not yet computed. Example: zza=5 and zzb=0 give one tag byte plus
        // one value byte, 2 bytes in all.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (this.zza != 0) {
            size = CodedOutputStream.computeInt32Size(1, this.zza);
        }
        if (this.zzb != 0) {
            size += CodedOutputStream.computeInt32Size(2, this.zzb);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object firstArg, Object secondArg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new zzt();
            case IS_INITIALIZED:
                return zzc;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new zza((byte) 0);
            case VISIT:
                Visitor visitor = (Visitor) firstArg;
                zzt other = (zzt) secondArg;
                // Nonzero counts as present, so a zero in the other message leaves this field as
                // it was.
                this.zza = visitor.visitInt(this.zza != 0, this.zza, other.zza != 0, other.zza);
                this.zzb = visitor.visitInt(this.zzb != 0, this.zzb, other.zzb != 0, other.zzb);
                return this;
            case MERGE_FROM_STREAM:
                boolean done = false;
                while (!done) {
                    try {
                        int readTag = ((CodedInputStream) firstArg).readTag();
                        // A tag of 0 means end of input.
                        if (readTag == 0) {
                            done = true;
                        } else if (readTag == 8) {
                            // Tag 8 is field 1 with varint wire type, (1 << 3) | 0; tag 16 below
                            // is field 2.
                            this.zza = ((CodedInputStream) firstArg).readInt32();
                        } else if (readTag == 16) {
                            this.zzb = ((CodedInputStream) firstArg).readInt32();
                        } else if (!((CodedInputStream) firstArg).skipField(readTag)) {
                            // skipField returns false on an end-group tag, which ends this
                            // message.
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Carries the partly parsed message inside the unchecked exception.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                break;
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                if (zzd == null) {
                    synchronized (zzt.class) {
                        if (zzd == null) {
                            zzd = new DefaultInstanceBasedParser<>(zzc);
                        }
                    }
                }
                return zzd;
            default:
                throw new UnsupportedOperationException();
        }
        // MERGE_FROM_STREAM and GET_DEFAULT_INSTANCE both end here and return the shared instance.
        return zzc;
    }

    public static zzt zzc() {
        return zzc;
    }

    public static Parser<zzt> zzd() {
        return zzc.getParserForType();
    }

    static {
        zzc.makeImmutable();
    }
}
