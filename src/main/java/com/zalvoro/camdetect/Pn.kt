package com.zalvoro.camdetect

/** PN 伪随机序列。*/
object Pn {
    const val LEN = 31

    /** 由 5 位 LFSR 生成的长度 31 的 PN 序列。*/
    fun seq31(): IntArray {
        val seq = IntArray(LEN)
        var r = 1
        // 寄存器状态不得为 0 且不得重复，否则抽头配置不能产生最大长度序列。
        val seen = HashSet<Int>()
        for (i in 0 until LEN) {
            require(r != 0 && r !in seen) { "LFSR 抽头错误" }
            seen.add(r)
            seq[i] = r and 1
            // Feedback is bit 4 XOR bit 2. The 0x1F mask keeps the state at 5 bits.
            val fb = ((r shr 4) xor (r shr 2)) and 1
            r = ((r shl 1) or fb) and 0x1F
        }
        return seq
    }

    /** 将 PN 序列重复 repeats 次得到的码片序列（长度 31·repeats）。*/
    fun chips(repeats: Int): IntArray {
        val seq = seq31()
        // Repeats 0 gives an empty array; a negative value throws.
        return IntArray(seq.size * repeats) { i -> seq[i % seq.size] }
    }
}
