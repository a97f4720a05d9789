package com.here.chat.ui.view

import java.util.Random

//随机数

val random: Random = Random(System.currentTimeMillis())

/**
 * 生成指定范围的随机数
 * @param min 最小值
 * @param max 最大值
 * @return 范围内的随机数
 */
fun nextRandomInt(min: Int, max: Int): Int{
    // Both ends are included, e.g. min 3 and max 5 gives 3, 4 or 5; max must be at least min.
    return random.nextInt(max - min + 1) + min
}
