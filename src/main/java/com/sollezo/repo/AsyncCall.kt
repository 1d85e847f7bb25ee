/*
 * Picks a random Int from min up to but not including max, returning 0 whenever max is 0 and min
 * when both bounds match.
 */
package com.sollezo.repo

import kotlin.random.Random

class AsyncCall {
    val fields: AsyncPara = AsyncPara()

    fun getRandomFromMinToMax(min: Int, max: Int): Int {
        if (max == 0) {
            return 0
        } else if (max == min) {
            return min
        } else {
            return Random.nextInt(max - min) + min
        }
    }
}
