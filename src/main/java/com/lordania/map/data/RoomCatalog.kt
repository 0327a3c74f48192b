/*
 * Holds four read-only lookup tables that turn lowercase snake_case attribute codes into
 * Azerbaijani display labels: amenities, room types, bed types and views. Each table is a separate
 * immutable map. A code is resolved by choosing the table for its kind and calling get, which
 * returns null for any code not listed. Nothing changes after initialization, so no call order is
 * needed.
 */
package com.lordania.map.data

/** The fixed English-keyed room-attribute vocabulary as displayable Azerbaijani. */
object RoomCatalog {
    /**
     * Amenity codes sit in rough themed runs: comfort, bathroom, media, food and drink, service,
     * access and safety, leisure, transport and check-in timing. mapOf keeps insertion order when
     * the map is iterated, so any listing built by iterating it shows labels in this order.
     */
    val amenities = mapOf(
        "air_conditioning" to "Kondisioner", "heating" to "İstilik sistemi", "wifi" to "Pulsuz Wi-Fi",
        "desk" to "İş masası", "wardrobe" to "Paltar dolabı", "safe" to "Seyf", "iron" to "Ütü",
        "soundproofing" to "Səs izolyasiyası", "fan" to "Ventilyator",
        "sofa" to "Divan", "seating_area" to "Oturma guşəsi", "carpeted" to "Xalça döşəməsi",
        "tiled_floor" to "Kafel döşəmə", "private_entrance" to "Ayrıca giriş",
        "balcony" to "Balkon", "terrace" to "Terras", "window" to "Pəncərə",
        "blackout_curtains" to "Qaranlıq pərdələr",
        "shower" to "Duş", "bathtub" to "Vanna", "hairdryer" to "Fen",
        "toiletries" to "Gigiyena vasitələri", "towels" to "Dəsmallar",
        "bathrobe" to "Xalat", "slippers" to "Terlik", "bidet" to "Bide",
        "toilet_paper" to "Tualet kağızı", "heated_floor" to "İsti döşəmə",
        "tv" to "Televizor", "smart_tv" to "Smart TV", "satellite_tv" to "Peyk kanalları",
        "streaming" to "Striminq xidmətləri", "telephone" to "Telefon",
        "usb_charging" to "USB şarj yuvası",
        "minibar" to "Mini-bar", "refrigerator" to "Soyuducu",
        "electric_kettle" to "Elektrik çaydanı", "coffee_machine" to "Qəhvə maşını",
        "kitchenette" to "Mini mətbəx", "microwave" to "Mikrodalğalı soba",
        "dining_table" to "Yemək masası", "drinking_water" to "İçməli su",
        "daily_housekeeping" to "Gündəlik təmizlik", "wake_up_service" to "Oyatma xidməti",
        "room_service" to "Otağa xidmət", "linen" to "Yataq dəsti",
        "laundry" to "Camaşırxana xidməti", "elevator_access" to "Liftlə çıxış",
        "ground_floor" to "Birinci mərtəbədə", "wheelchair_accessible" to "Əlil arabası üçün uyğun",
        "grab_rails" to "Tutacaqlar", "smoke_alarm" to "Tüstü siqnalizasiyası",
        "fire_extinguisher" to "Yanğınsöndürən", "first_aid_kit" to "İlk yardım dəsti",
        "key_card_access" to "Kartla giriş", "gym_access" to "Fitnes zalı",
        "pool_access" to "Hovuz", "spa_access" to "Spa mərkəzi",
        "sauna_access" to "Sauna / hamam",
        "parking" to "Parkinq", "airport_transfer" to "Hava limanı transferi",
        "lunch" to "Nahar", "dinner" to "Axşam yeməyi",
        "welcome_drink" to "Xoş gəldin içkisi",
        "early_checkin" to "Erkən giriş", "late_checkout" to "Gec çıxış",
    )
    /**
     * The codes "single" and "double" also appear in bedTypes with different labels. A code alone
     * therefore does not say which table it belongs to, and it must be looked up in the map that
     * matches the field it came from.
     */
    val roomTypes = mapOf(
        "single" to "Tək nəfərlik otaq", "double" to "İki nəfərlik otaq (bir çarpayı)",
        "twin" to "İki nəfərlik otaq (iki ayrı çarpayı)",
        "twin_double" to "İki nəfərlik otaq (bir və ya iki çarpayı)",
        "triple" to "Üç nəfərlik otaq", "quadruple" to "Dörd nəfərlik otaq",
        "family" to "Ailə otağı", "suite" to "Suite (lüks)", "deluxe" to "Deluxe otaq",
        "studio" to "Studiya", "apartment" to "Mənzil", "dormitory_bed" to "Yataqxanada çarpayı",
    )
    /**
     * Regular beds run from smallest to largest, then come the alternative sleeping surfaces. Some
     * keys are shared with roomTypes.
     */
    val bedTypes = mapOf(
        "single" to "Tək nəfərlik çarpayı",
        "double" to "İkinəfərlik çarpayı",
        "large_double" to "Böyük ikinəfərlik çarpayı (Queen)",
        "extra_large_double" to "Çox böyük ikinəfərlik çarpayı (King)",
        "bunk" to "İkimərtəbəli çarpayı",
        "sofa_bed" to "Divan-çarpayı",
        "futon" to "Futon döşək",
    )
    /**
     * Only this table maps the empty string to its own label, so a blank view code resolves to
     * text rather than null. The keys are non-null strings, so a null view such as the one
     * RoomInfo.view allows must be handled before lookup.
     */
    val views = mapOf(
        "" to "Mənzərə göstərilmir",
        "city" to "Şəhər mənzərəsi", "sea" to "Dəniz mənzərəsi", "mountain" to "Dağ mənzərəsi",
        "garden" to "Bağ mənzərəsi", "pool" to "Hovuz mənzərəsi", "courtyard" to "Həyət mənzərəsi",
        "landmark" to "Görməli yer mənzərəsi", "lake" to "Göl mənzərəsi", "river" to "Çay mənzərəsi",
    )
}
