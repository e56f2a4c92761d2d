package com.melritix.data

import com.melritix.domain.GiftCategory
import com.melritix.domain.GiftItem

/**
 * The explicit import makes GiftItem here com.melritix.domain.GiftItem, not the data-package class
 * of the same name, which has different fields. The object and its list are built once, on first
 * access.
 */
object GiftCatalog {

    /**
     * Entries are not sorted by price: the interest gifts after the 1500 entry drop back to 10–30,
     * so callers needing price order must sort. Category does not follow the section headers:
     * "Музыка" sits among ROMANTIC gifts but is INTEREST_MUSIC, and "Книга" and "Природа" are
     * ATTENTION despite their interest headings. Filter by category, never by position. Animation
     * paths are not unique ("Улыбка" and "Смайлик" share smile.json), so the path cannot key a
     * gift. Only the first two entries set isPaid; the rest take the constructor default (paid). The
     * first entry, priced 0, passes isPaid false: it is the free gift. There are 61 entries.
     */
    val gifts: List<GiftItem> = listOf(
        // ── Первые 10 ── Внимание и радость ──────────────────────
        GiftItem("Привет",        0,  "lottie/hi.json",         false, GiftCategory.ATTENTION),
        GiftItem("Улыбка",        10, "lottie/smile.json",      isPaid = true, category = GiftCategory.ATTENTION),
        GiftItem("Смайлик",       15, "lottie/smile.json",      category = GiftCategory.ATTENTION),
        GiftItem("Подмигивание",  20, "lottie/wink.json",       category = GiftCategory.ATTENTION),
        GiftItem("Цветочек",      25, "lottie/flower.json",     category = GiftCategory.ATTENTION),
        GiftItem("Лучик",         30, "lottie/sunbeam.json",    category = GiftCategory.ATTENTION),
        GiftItem("Аплодисменты",  30, "lottie/applause.json",   category = GiftCategory.ATTENTION),
        GiftItem("Звезда",        40, "lottie/star.json",       category = GiftCategory.ATTENTION),
        GiftItem("Кофе",          40, "lottie/coffee.json",     category = GiftCategory.ATTENTION),
        GiftItem("Облако",        40, "lottie/cloud.json",      category = GiftCategory.ATTENTION),

        // ── Следующие 10 ── Восхищение и тепло ────────────────────
        GiftItem("Сердечко",      50,  "lottie/heart.json",      category = GiftCategory.ROMANTIC),
        GiftItem("Сладость",      60,  "lottie/candy.json",      category = GiftCategory.ROMANTIC),
        GiftItem("Розочка",       70,  "lottie/rose.json",       category = GiftCategory.ROMANTIC),
        GiftItem("Огонёк",        80,  "lottie/flame.json",      category = GiftCategory.ROMANTIC),
        GiftItem("Искра",         90,  "lottie/spark.json",      category = GiftCategory.ROMANTIC),
        GiftItem("Объятие",       100, "lottie/hug.json",        category = GiftCategory.ROMANTIC),
        GiftItem("Музыка",        110, "lottie/music.json",      category = GiftCategory.INTEREST_MUSIC),
        GiftItem("Сияние",        120, "lottie/glow.json",       category = GiftCategory.ROMANTIC),
        GiftItem("Луна",          130, "lottie/moon.json",       category = GiftCategory.ROMANTIC),
        GiftItem("Светлячок",     150, "lottie/firefly.json",    category = GiftCategory.ROMANTIC),

        // ── Ещё 10 ── Чувство и глубина ───────────────────────────
        GiftItem("Купидон",       200, "lottie/cupid.json",      category = GiftCategory.ROMANTIC),
        GiftItem("Большое сердце",220, "lottie/big_heart.json",  category = GiftCategory.ROMANTIC),
        GiftItem("Ночь звёзд",    240, "lottie/starry_night.json", category = GiftCategory.PREMIUM),
        GiftItem("Фейерверк",     260, "lottie/fireworks.json",  category = GiftCategory.PREMIUM),
        GiftItem("Душевное тепло",280, "lottie/warmth.json",     category = GiftCategory.ROMANTIC),
        GiftItem("Сияющая любовь",300, "lottie/love_glow.json",  category = GiftCategory.PREMIUM),
        GiftItem("Встреча",       320, "lottie/meeting.json",    category = GiftCategory.ROMANTIC),
        GiftItem("Танец",         340, "lottie/dance.json",      category = GiftCategory.INTEREST_MUSIC),
        GiftItem("Магия",         360, "lottie/magic.json",      category = GiftCategory.PREMIUM),
        GiftItem("Нежность",      380, "lottie/tenderness.json", category = GiftCategory.ROMANTIC),

        // ── Символические ────────────────────────────────────────
        GiftItem("Пылающее сердце",400,"lottie/burning_heart.json",category = GiftCategory.ROMANTIC),
        GiftItem("Вселенная",      420,"lottie/universe.json",   category = GiftCategory.PREMIUM),
        GiftItem("Судьба",         440,"lottie/destiny.json",    category = GiftCategory.PREMIUM),
        GiftItem("Метель чувств",  460,"lottie/blizzard.json",   category = GiftCategory.PREMIUM),
        GiftItem("Навсегда",       480,"lottie/forever.json",    category = GiftCategory.PREMIUM),
        GiftItem("Ты мне нравишься",500,"lottie/crush.json",      category = GiftCategory.PREMIUM),

        // ── Кристально-драгоценные ───────────────────────────────
        GiftItem("Поток сердец",   650, "lottie/stream_of_hearts.json",   category = GiftCategory.PREMIUM),
        GiftItem("Магнитный взгляд",700,"lottie/magnetic_glance.json",   category = GiftCategory.PREMIUM),
        GiftItem("Сигнал звезды",  850, "lottie/signal_star.json",        category = GiftCategory.PREMIUM),
        GiftItem("Компас встречи", 1000,"lottie/golden_compass.json",    category = GiftCategory.PREMIUM),
        GiftItem("Первый взгляд",  1250,"lottie/first_sight.json",       category = GiftCategory.PREMIUM),
        GiftItem("Корона внимания",1500,"lottie/velvet_crown.json",      category = GiftCategory.PREMIUM),

        // ── Сборник симпатии по интересам ─────────────────────────

        // Спорт
        GiftItem("💪 Бицепс",      10, "lottie/flex.json",      category = GiftCategory.INTEREST_SPORT),
        GiftItem("⚽ Мяч",         20, "lottie/ball.json",      category = GiftCategory.INTEREST_SPORT),
        GiftItem("🏀 Данк",        30, "lottie/dunk.json",      category = GiftCategory.INTEREST_SPORT),

        // Музыка
        GiftItem("🎧 Бит",         20, "lottie/beat.json",      category = GiftCategory.INTEREST_MUSIC),
        GiftItem("🎸 Гитара",      30, "lottie/guitar.json",    category = GiftCategory.INTEREST_MUSIC),

        // Технологии
        GiftItem("💻 Код",         20, "lottie/code.json",      category = GiftCategory.INTEREST_TECH),
        GiftItem("🤖 Робот",       30, "lottie/robot.json",     category = GiftCategory.INTEREST_TECH),

        // Искусство
        GiftItem("🎨 Палитра",     20, "lottie/art.json",       category = GiftCategory.INTEREST_ART),

        // Книги
        GiftItem("📚 Книга",       20, "lottie/book.json",      category = GiftCategory.ATTENTION),

        // Природа
        GiftItem("🌿 Природа",     30, "lottie/nature.json",    category = GiftCategory.ATTENTION),

        // Путешествия
        GiftItem("✈️ Самолёт",     20, "lottie/plane.json",     category = GiftCategory.INTEREST_TRAVEL),
        GiftItem("🏝 Остров",      30, "lottie/island.json",    category = GiftCategory.INTEREST_TRAVEL),
        GiftItem("🗺 Карта",        20, "lottie/map.json",       category = GiftCategory.INTEREST_TRAVEL),

        // Животные
        GiftItem("🐶 Пёсель",      20, "lottie/dog.json",       category = GiftCategory.INTEREST_ANIMALS),
        GiftItem("🐱 Кошка",        20, "lottie/cat.json",       category = GiftCategory.INTEREST_ANIMALS),
        GiftItem("🦋 Бабочка",     30, "lottie/butterfly.json", category = GiftCategory.INTEREST_ANIMALS),

        // Кино
        GiftItem("🎬 Хлопушка",    20, "lottie/clap.json",      category = GiftCategory.INTEREST_CINEMA),
        GiftItem("🍿 Попкорн",      20, "lottie/popcorn.json",   category = GiftCategory.INTEREST_CINEMA),
        GiftItem("🎥 Проектор",    30, "lottie/projector.json", category = GiftCategory.INTEREST_CINEMA),
    )
}
