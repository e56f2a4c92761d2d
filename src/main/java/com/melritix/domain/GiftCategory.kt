/*
 * Names the gift categories: ATTENTION, seven INTEREST_ ones, ROMANTIC and PREMIUM.
 */
package com.melritix.domain

enum class GiftCategory {
    ATTENTION,
    INTEREST_SPORT,
    INTEREST_MUSIC,
    INTEREST_TECH,
    INTEREST_ART,
    INTEREST_TRAVEL,
    INTEREST_ANIMALS,
    INTEREST_CINEMA,
    ROMANTIC,
    PREMIUM
}
