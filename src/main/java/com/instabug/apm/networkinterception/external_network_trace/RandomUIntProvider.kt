package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.di.Provider
import java.util.Random

internal class RandomUIntProvider() : Provider<Long> {
    override fun invoke(): Long {
        // Generate a random unsigned int that is non-zero (for w3c external trace impl)
        val random = Random()
        val nonZero = random.nextInt().toUInt().takeIf { it != 0u } ?: 1u
        return nonZero.toLong()
    }
}
