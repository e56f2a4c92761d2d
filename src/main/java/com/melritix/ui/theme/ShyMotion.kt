/*
 * Spring stiffness and damping pairs for settling and touch, plus durations in milliseconds;
 * GiftMomentMillis alone is a Long.
 */
package com.melritix.ui.theme

object ShyMotion {
    const val SettleStiffness = 200f
    const val SettleDamping = 0.82f
    const val TouchStiffness = 1_500f
    const val TouchDamping = 0.72f

    const val HeroMillis = 560
    const val ContentMillis = 360
    const val StateMillis = 280
    const val TouchMillis = 130
    const val AmbientMillis = 6_200
    const val GiftMomentMillis = 1_050L
}
