/*
 * Turns guidance keys into spoken text in Azerbaijani, English or Russian. A caller takes an
 * anchor from `distances`, turns it into a key with `distanceKey`, and resolves that key and the
 * maneuver keys through `text`, which picks one of three per-language maps. All three maps hold
 * the same 28 keys, so any key found in one resolves in every language. A lookup miss returns the
 * key itself, so `text` never yields null.
 */
package com.lordania.map.data

/**
 * Phrase bank for the guidance voice. Each key maps to a localized phrase per
 * [VoiceLanguage]; unknown keys fall back to the key itself.
 */
object VoicePhrases {

    /** The distance anchors fired as the maneuver closes in (metres). */
    val distances: List<Int> = listOf(1000, 500, 300, 200, 100, 50)

    /**
     * The "d" prefix plus the metre count must match the map keys: 300 gives "d300", which every
     * map holds, while a value outside `distances` such as 250 gives "d250", which `text` returns
     * unchanged.
     */
    fun distanceKey(meters: Int): String = "d$meters"

    /**
     * Each branch is a nullable map lookup, and the elvis applies to the whole `when`, so a
     * missing key in any language falls back the same way: text(En, "left") gives "turn left", and
     * text(Ru, "foo") gives "foo".
     */
    fun text(language: VoiceLanguage, key: String): String = when (language) {
        VoiceLanguage.Az -> az[key]
        VoiceLanguage.Ru -> ru[key]
        VoiceLanguage.En -> en[key]
    } ?: key

    /** The Azerbaijani phrase set. */
    val azRecordings: Map<String, String> get() = az

    /**
     * Keys must stay identical across az, en and ru; a key added to only one map makes the other
     * languages speak the raw key. Distance, "now" and status phrases start with a capital, while
     * maneuver phrases start lowercase, so they read as the second half of a spoken line.
     */
    private val az = buildMap {
        put("d50", "50 metrdən sonra")
        put("d100", "100 metrdən sonra")
        put("d200", "200 metrdən sonra")
        put("d300", "300 metrdən sonra")
        put("d500", "500 metrdən sonra")
        put("d1000", "1 kilometrdən sonra")
        put("now", "İndi")
        put("depart", "Yola çıxın")
        put("arrive", "Təyinat yerinə çatdınız")
        put("arrive_soon", "təyinat yerinə çatacaqsınız")
        put("left", "sola dönün")
        put("right", "sağa dönün")
        put("slight_left", "bir az sola dönün")
        put("slight_right", "bir az sağa dönün")
        put("sharp_left", "kəskin sola dönün")
        put("sharp_right", "kəskin sağa dönün")
        put("uturn", "geri dönün")
        put("straight", "düz gedin")
        put("roundabout", "dairəvi yola daxil olun")
        put("exit_roundabout", "dairəvi yoldan çıxın")
        put("merge", "yola qoşulun")
        put("ramp_on", "magistrala çıxın")
        put("ramp_off", "magistraldan çıxın")
        put("fork_left", "ayrıcda sola saxlayın")
        put("fork_right", "ayrıcda sağa saxlayın")
        put("end_left", "yolun sonunda sola dönün")
        put("end_right", "yolun sonunda sağa dönün")
        put("recalculating", "Marşrut yenidən hesablanır")
    }

    /**
     * English set; it needs the same keys as az and ru, with maneuver phrases kept lowercase like
     * the others.
     */
    private val en = buildMap {
        put("d50", "In 50 meters")
        put("d100", "In 100 meters")
        put("d200", "In 200 meters")
        put("d300", "In 300 meters")
        put("d500", "In 500 meters")
        put("d1000", "In 1 kilometer")
        put("now", "Now")
        put("depart", "Head out")
        put("arrive", "You have arrived")
        put("arrive_soon", "you will arrive")
        put("left", "turn left")
        put("right", "turn right")
        put("slight_left", "bear left")
        put("slight_right", "bear right")
        put("sharp_left", "make a sharp left")
        put("sharp_right", "make a sharp right")
        put("uturn", "make a U-turn")
        put("straight", "continue straight")
        put("roundabout", "enter the roundabout")
        put("exit_roundabout", "exit the roundabout")
        put("merge", "merge onto the road")
        put("ramp_on", "take the ramp")
        put("ramp_off", "take the exit")
        put("fork_left", "keep left at the fork")
        put("fork_right", "keep right at the fork")
        put("end_left", "at the end of the road turn left")
        put("end_right", "at the end of the road turn right")
        put("recalculating", "Recalculating route")
    }

    /**
     * Russian set; it needs the same keys as az and en.
     */
    private val ru = buildMap {
        put("d50", "Через 50 метров")
        put("d100", "Через 100 метров")
        put("d200", "Через 200 метров")
        put("d300", "Через 300 метров")
        put("d500", "Через 500 метров")
        put("d1000", "Через 1 километр")
        put("now", "Сейчас")
        put("depart", "Начните движение")
        put("arrive", "Вы прибыли")
        put("arrive_soon", "вы прибудете на место")
        put("left", "поверните налево")
        put("right", "поверните направо")
        put("slight_left", "держитесь левее")
        put("slight_right", "держитесь правее")
        put("sharp_left", "резко поверните налево")
        put("sharp_right", "резко поверните направо")
        put("uturn", "развернитесь")
        put("straight", "продолжайте прямо")
        put("roundabout", "въезжайте на круговое движение")
        put("exit_roundabout", "съезжайте с кругового движения")
        put("merge", "перестройтесь на дорогу")
        put("ramp_on", "съезжайте на магистраль")
        put("ramp_off", "съезжайте с магистрали")
        put("fork_left", "на развилке держитесь левее")
        put("fork_right", "на развилке держитесь правее")
        put("end_left", "в конце дороги поверните налево")
        put("end_right", "в конце дороги поверните направо")
        put("recalculating", "Маршрут перестраивается")
    }
}
