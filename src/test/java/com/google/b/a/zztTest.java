/*
 * Checks that a zzt read through zzd().parseFrom gives the values that zza() and zzb() assert and
 * writes the same bytes back. When zza() reads 0, the written bytes drop that pair and keep only
 * the last two.
 */
package com.google.b.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class zztTest {
    @Test
    public void parsesAndWritesBackTheSameBytes() throws Exception {
        byte[] bytes = {0x08, (byte) 0x96, 0x01, 0x10, 0x05};
        zzt message = zzt.zzd().parseFrom(bytes);
        assertEquals(150, message.zza());
        assertEquals(5, message.zzb());
        assertArrayEquals(bytes, message.toByteArray());
    }

    @Test
    public void zeroFieldIsNotWritten() throws Exception {
        zzt message = zzt.zzd().parseFrom(new byte[]{0x08, 0x00, 0x10, 0x05});
        assertEquals(0, message.zza());
        assertArrayEquals(new byte[]{0x10, 0x05}, message.toByteArray());
    }
}
