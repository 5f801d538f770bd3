/*
 * Builds a fixed 145-byte array from constants and hands it out through getTable, which reuses the
 * copy cached in BitMath once one exists. The array comes from a single running Int that BitMath
 * calls and shifts rewrite step by step. After each step the current value is written to several
 * positions. buildTable stores the finished array with BitMath.cacheValue before it returns, which
 * later calls rely on.
 */
package com.instabug.library.networkv2.authorization.ispx

internal object AuthKeyTable {

    // Double-checked lookup; the table is built and cached on first use.
    fun getTable(): ByteArray {
        // This fast path takes no lock; any cached value other than the UninitializedValue marker
        // is cast to ByteArray and returned.
        val cached = BitMath.cachedValue()
        if (cached != UninitializedValue) return cached as ByteArray
        // The second check inside the lock means that when two threads both miss on the fast path,
        // the second one to get the lock finds the first one's cached array and does not build
        // again. The lock is the AuthKeyTable object itself.
        return synchronized(AuthKeyTable) {
            val current = BitMath.cachedValue()
            if (current == UninitializedValue) buildTable() else current as ByteArray
        }
    }

    /**
     * Must be called only while holding the lock in getTable, because it ends by storing its
     * result into the shared cache.
     */
    private fun buildTable(): ByteArray {
        // Indices are written as one-based positions minus one, so every write lands in 0..144.
        // Any index no step writes keeps the ByteArray default of zero.
        val data = ByteArray(145)
        data[0] = '1'.code.toByte()
        data[7 - 1] = '1'.code.toByte()
        data[10 - 1] = '1'.code.toByte()
        data[23 - 1] = '1'.code.toByte()
        data[25 - 1] = '1'.code.toByte()
        data[47 - 1] = '1'.code.toByte()
        data[65 - 1] = '1'.code.toByte()
        data[74 - 1] = '1'.code.toByte()
        // From here on, inst carries over from step to step: each new value is computed from the
        // previous one. Moving, removing or adding a step changes every byte written after it.
        var inst = ((BitMath.mix('1'.code, 1) shl 3) or '1'.code)
        // toByte keeps only the low 8 bits of inst. For example, a value of 0x1F3 is stored as
        // 0xF3, which is -13 as a signed Byte.
        data[2 - 1] = inst.toByte()
        data[28 - 1] = inst.toByte()
        data[33 - 1] = inst.toByte()
        data[45 - 1] = inst.toByte()
        data[55 - 1] = inst.toByte()
        data[75 - 1] = inst.toByte()
        data[90 - 1] = inst.toByte()
        // foldedHigh is computed from inst before inst is reassigned on the next line, so it uses
        // the older value.
        val foldedHigh = BitMath.fold(inst, 28) shl 1
        inst = (BitMath.twist(BitMath.mix(inst, 1), 2) or foldedHigh)
        data[3 - 1] = inst.toByte()
        data[12 - 1] = inst.toByte()
        data[35 - 1] = inst.toByte()
        data[130 - 1] = inst.toByte()
        data[139 - 1] = inst.toByte()
        data[118 - 1] = inst.toByte()
        data[125 - 1] = inst.toByte()
        inst = (BitMath.fold(inst, 27) or BitMath.mix(inst, 1))
        data[4 - 1] = inst.toByte()
        data[20 - 1] = inst.toByte()
        data[60 - 1] = inst.toByte()
        data[62 - 1] = inst.toByte()
        data[69 - 1] = inst.toByte()
        data[76 - 1] = inst.toByte()
        data[80 - 1] = inst.toByte()
        data[82 - 1] = inst.toByte()
        data[96 - 1] = inst.toByte()
        data[136 - 1] = inst.toByte()
        data[105 - 1] = inst.toByte()
        data[110 - 1] = inst.toByte()
        // ushr shifts in zeros from the left, so the shift here never drags a sign bit into the
        // result, unlike shr.
        inst = BitMath.spread((inst ushr 1), 3)
        data[5 - 1] = inst.toByte()
        data[6 - 1] = inst.toByte()
        data[26 - 1] = inst.toByte()
        data[29 - 1] = inst.toByte()
        data[32 - 1] = inst.toByte()
        data[34 - 1] = inst.toByte()
        data[79 - 1] = inst.toByte()
        data[83 - 1] = inst.toByte()
        // ORing a value with its own right shift copies high bits down. For example, for 96
        // (0b1100000), 96 ushr 5 is 3, so the result is 99.
        inst = (inst or (inst ushr 5))
        data[8 - 1] = inst.toByte()
        data[24 - 1] = inst.toByte()
        data[39 - 1] = inst.toByte()
        data[59 - 1] = inst.toByte()
        data[93 - 1] = inst.toByte()
        // The right shift then left shift clears the lowest bit of the first operand. For example,
        // 0b10111 ushr 4 shl 1 is 0b10. The fold of the doubled value fills the result's other
        // bits.
        inst = (((inst ushr 4) shl 1) or BitMath.fold((inst shl 1), 27))
        data[9 - 1] = inst.toByte()
        data[16 - 1] = inst.toByte()
        data[54 - 1] = inst.toByte()
        data[66 - 1] = inst.toByte()
        data[68 - 1] = inst.toByte()
        data[77 - 1] = inst.toByte()
        inst = (BitMath.fold(inst, 27) or BitMath.mix(inst, 2))
        data[86 - 1] = inst.toByte()
        data[11 - 1] = inst.toByte()
        inst = (BitMath.fold((inst ushr 1), 28) or BitMath.mix((inst shl 1), 3))
        data[13 - 1] = inst.toByte()
        data[14 - 1] = inst.toByte()
        data[36 - 1] = inst.toByte()
        data[38 - 1] = inst.toByte()
        data[44 - 1] = inst.toByte()
        data[57 - 1] = inst.toByte()
        data[70 - 1] = inst.toByte()
        data[91 - 1] = inst.toByte()
        inst = (inst or (inst ushr 5))
        data[15 - 1] = inst.toByte()
        data[41 - 1] = inst.toByte()
        data[43 - 1] = inst.toByte()
        data[48 - 1] = inst.toByte()
        data[72 - 1] = inst.toByte()
        inst = BitMath.spread(BitMath.fold((inst shl 1), 27), 5)
        data[17 - 1] = inst.toByte()
        data[52 - 1] = inst.toByte()
        data[56 - 1] = inst.toByte()
        data[58 - 1] = inst.toByte()
        data[71 - 1] = inst.toByte()
        data[84 - 1] = inst.toByte()
        data[128 - 1] = inst.toByte()
        data[129 - 1] = inst.toByte()
        // The fold result is shifted right by one before spread, so its lowest bit is dropped
        // first.
        inst = BitMath.spread(
            (BitMath.fold(
                inst,
                27
            ) ushr 1),
            1
        )
        data[18 - 1] = inst.toByte()
        data[19 - 1] = inst.toByte()
        data[37 - 1] = inst.toByte()
        data[40 - 1] = inst.toByte()
        data[42 - 1] = inst.toByte()
        data[51 - 1] = inst.toByte()
        data[61 - 1] = inst.toByte()
        data[63 - 1] = inst.toByte()
        data[145 - 1] = inst.toByte()
        inst = (
            ((inst ushr 5) shl 1)
            or
            (
                BitMath.fold(
                    inst,
                    28
                )
            )
        )
        data[21 - 1] = inst.toByte()
        data[22 - 1] = inst.toByte()
        data[46 - 1] = inst.toByte()
        data[73 - 1] = inst.toByte()
        data[78 - 1] = inst.toByte()
        data[81 - 1] = inst.toByte()
        data[87 - 1] = inst.toByte()
        data[88 - 1] = inst.toByte()
        data[92 - 1] = inst.toByte()
        // Doubling can push bit 7 into bit 8, which toByte then drops. For example, 0xC0 shl 1 is
        // 0x180, stored as 0x80.
        inst = (inst shl 1)
        data[27 - 1] = inst.toByte()
        data[30 - 1] = inst.toByte()
        data[67 - 1] = inst.toByte()
        data[95 - 1] = inst.toByte()
        inst = (BitMath.fold(inst, 27) ushr 1)
        data[31 - 1] = inst.toByte()
        data[49 - 1] = inst.toByte()
        data[50 - 1] = inst.toByte()
        data[89 - 1] = inst.toByte()
        inst = BitMath.spread(inst, 4)
        data[53 - 1] = inst.toByte()
        data[64 - 1] = inst.toByte()
        data[85 - 1] = inst.toByte()
        data[94 - 1] = inst.toByte()
        // Only the bits of inst above the lowest five reach twist here.
        inst = BitMath.twist((inst ushr 5), 6)
        data[97 - 1] = inst.toByte()
        data[127 - 1] = inst.toByte()
        // The two spread calls run innermost first. Their result is folded, and that is the only
        // value written at these two positions.
        inst = BitMath.fold(
            (BitMath.spread(
                (BitMath.spread(
                    inst,
                    1
                )),
                1
            )),
            28
        )
        data[124 - 1] = inst.toByte()
        data[131 - 1] = inst.toByte()
        inst = (inst or (BitMath.fold(inst, 26) ushr 4))
        data[132 - 1] = inst.toByte()
        data[140 - 1] = inst.toByte()
        data[99 - 1] = inst.toByte()
        data[106 - 1] = inst.toByte()
        data[117 - 1] = inst.toByte()
        data[120 - 1] = inst.toByte()
        inst = (BitMath.mix((inst ushr 2), 4) or BitMath.fold((inst ushr 1), 27))
        data[133 - 1] = inst.toByte()
        data[121 - 1] = inst.toByte()
        data[144 - 1] = inst.toByte()
        inst = (BitMath.fold((inst shl 1), 26) or BitMath.mix((inst ushr 2), 2))
        data[114 - 1] = inst.toByte()
        data[134 - 1] = inst.toByte()
        // Both operands use the same incoming inst. One is folded and shifted right by three, the
        // other mixed and shifted left by five, and the two are then ORed.
        inst = ((BitMath.fold(
            inst,
            30
        ) ushr 3) or (BitMath.mix(inst, 2) shl 5))
        data[100 - 1] = inst.toByte()
        data[135 - 1] = inst.toByte()
        inst = (
            (
                BitMath.spread(
                    (BitMath.fold(
                        inst,
                        27
                    )),
                    1
                )
            ) or ((BitMath.mix(inst, 4) ushr 2))
        )
        data[102 - 1] = inst.toByte()
        data[137 - 1] = inst.toByte()
        inst = (inst or (BitMath.spread((BitMath.mix(inst, 2)), 1)))
        data[138 - 1] = inst.toByte()
        inst = (BitMath.fold(
            inst,
            28
        ) or (BitMath.twist((inst ushr 6), 2)))
        data[98 - 1] = inst.toByte()
        inst = (BitMath.fold(inst, 27) or (BitMath.twist((inst ushr 5), 2)))
        data[101 - 1] = inst.toByte()
        data[108 - 1] = inst.toByte()
        data[115 - 1] = inst.toByte()
        // XOR with its own shifted copy flips low bits where high bits are set. For example, 0xF0
        // becomes 0xF0 xor 0x0F, which is 0xFF.
        inst = (inst xor (inst ushr 4))
        data[107 - 1] = inst.toByte()
        data[103 - 1] = inst.toByte()
        inst = BitMath.twist((inst ushr 2), 2)
        data[104 - 1] = inst.toByte()
        inst = (BitMath.fold(inst, 27) or (BitMath.fold(
            inst,
            28
        ) ushr 3))
        data[109 - 1] = inst.toByte()
        data[116 - 1] = inst.toByte()
        data[119 - 1] = inst.toByte()
        inst = (BitMath.twist((BitMath.mix(inst, 2) shl 3), 2) or (BitMath.mix(inst, 2) shl 1))
        data[142 - 1] = inst.toByte()
        data[122 - 1] = inst.toByte()
        inst = ((inst ushr 6) or BitMath.fold((BitMath.spread(
            inst,
            1
        )), 29))
        data[123 - 1] = inst.toByte()
        inst = (BitMath.spread(BitMath.fold(inst, 27), 3) or (BitMath.mix(inst, 1)))
        data[111 - 1] = inst.toByte()
        inst = BitMath.spread((BitMath.fold(inst, 27)), 2)
        data[112 - 1] = inst.toByte()
        inst = (BitMath.fold((inst ushr 1), 29) or BitMath.mix((inst ushr 2), 2))
        data[126 - 1] = inst.toByte()
        inst = BitMath.fold(inst, 27)
        data[113 - 1] = inst.toByte()
        // The inner spread gets the doubled value; the outer spread then gets the inner result.
        inst = BitMath.spread(
            BitMath.spread(
                (inst shl 1),
                2
            ),
            4
        )
        data[141 - 1] = inst.toByte()
        inst = (BitMath.fold(
            inst,
            26
        ) or (BitMath.twist((BitMath.mix(
            inst,
            1
        ) shl 1), 1)))
        // This is the final write. After this line, every assigned position has been filled.
        data[143 - 1] = inst.toByte()
        // The array is cached before it is returned, so the double-checked lookup in getTable sees
        // it on the next call.
        BitMath.cacheValue(data)
        return data
    }
}
