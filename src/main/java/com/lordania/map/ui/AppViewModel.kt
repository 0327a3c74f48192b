/*
 * Holds the map screen's shared state as Compose snapshot state and updates it from coroutines in
 * viewModelScope. On construction it restores the signed-in account from the session, then loads
 * favorites and the avatar. Searches go through update and refresh, which send the filter and the
 * optional current location to the API, keep the raw results in `all` and merge resolved
 * coordinates into `points`. `properties` re-applies the filter on the client through matches.
 * Favorites change optimistically and roll back on failure, and signedIn, forgetAccount and logout
 * keep account, avatar and favoriteIds in step.
 */
package com.lordania.map.ui

import android.app.Application
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lordania.map.data.Account
import com.lordania.map.data.CoordinateCache
import com.lordania.map.data.GeoPoint
import com.lordania.map.data.LocationProvider
import com.lordania.map.data.MyStayReview
import com.lordania.map.data.Property
import com.lordania.map.data.RoomOffer
import com.lordania.map.data.RoutesClient
import com.lordania.map.data.SearchFilter
import com.lordania.map.data.SessionStore
import com.lordania.map.data.LordaniaApi
import java.util.concurrent.CancellationException
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.launch

/** Facility filter keys mapped to their display labels. */
val FacilityFilters = linkedMapOf(
    "wifi" to "Wi-Fi", "parking" to "Parkinq", "breakfast" to "Səhər yeməyi",
    "air_conditioning" to "Kondisioner", "pool" to "Hovuz",
    "airport_shuttle" to "Hava limanı transferi", "restaurant" to "Restoran",
    "spa" to "Spa", "gym" to "Fitnes", "family_rooms" to "Ailə otaqları",
    "pets_allowed" to "Ev heyvanı olar", "kitchen" to "Mətbəx",
)

class AppViewModel(app: Application) : AndroidViewModel(app) {

    // Initializers run top to bottom, so session exists before api receives it, and api exists
    // before coordinates receives it.
    val session = SessionStore(app)
    val api = LordaniaApi(session)
    val coordinates = CoordinateCache(app, api)
    val routes = RoutesClient()
    val location = LocationProvider(app)

    // kullanıcının arama filtresi
    var filter by mutableStateOf(SearchFilter())
        private set

    var myLocation by mutableStateOf<GeoPoint?>(null)
        private set

    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    // backend'den gelen arama sonuçları
    private var all by mutableStateOf<List<Property>>(emptyList())
    // map'te görünen noktalar
    var points by mutableStateOf<Map<String, GeoPoint>>(emptyMap())
        private set
    // The UI may set this freely; refresh clears it when the selected id drops out of new results.
    var selectedId by mutableStateOf<String?>(null)

    var account by mutableStateOf<Account?>(null)
        private set

    // profil fotoğrafı
    var avatar by mutableStateOf<android.graphics.Bitmap?>(null)
        private set

    // aminities kategorileri
    var facilityLabels by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var facilityGroups by mutableStateOf<List<Pair<String, List<String>>>>(emptyList())
        private set

    /** İstemcide filtrelenmiş sonuçlar */
    val properties: List<Property> by derivedStateOf {
        // Recomputed whenever `all` or `filter` changes, since matches reads only its two
        // arguments.
        all.filter { matches(it, filter) }
    }

    // Looks in `all`, not `properties`, so a selection hidden by the client-side filter still
    // resolves.
    val selected: Property? get() = all.firstOrNull { it.id == selectedId }

    /** filtrelenmemiş tüm sonuçlar */
    val allResults: List<Property> get() = all

    var favoriteIds by mutableStateOf<Set<String>>(emptySet())
        private set

    // Runs in one coroutine, so account is set before loadFavorites and reloadAvatar check it; a
    // failed account fetch leaves account null instead of crashing.
    init {
        viewModelScope.launch {
            // oturum token'ı vardır, kullanıcıyi geri yükle
            account = runCatching {
                if (session.hasSession) api.currentAccount() else null
            }.getOrNull()
            loadFavorites()
            reloadAvatar()
        }
    }

    fun reloadAvatar() {
        viewModelScope.launch {
            // Reads account when the coroutine runs; a signed-out user gets a null avatar without
            // any API call.
            avatar = if (account == null) null else decodeAvatar(api.avatar())
        }
    }

    /** Undecodable or missing bytes give no avatar. */
    private fun decodeAvatar(bytes: ByteArray?): android.graphics.Bitmap? =
        bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** filtre — istemcide */
    fun matches(p: Property, f: SearchFilter): Boolean {
        // A discounted price takes precedence over minPrice for both price bounds.
        val price = p.discountedPrice ?: p.minPrice
        // A missing price counts as 0 here and as Double.MAX_VALUE on the next line, so an
        // unpriced property fails any set bound: minPrice 50 with no price gives 0 < 50, which
        // rejects it.
        f.minPrice?.let { if ((price ?: 0.0) < it) return false }
        f.maxPrice?.let { if ((price ?: Double.MAX_VALUE) > it) return false }
        f.minRating?.let { if ((p.rating ?: 0.0) < it) return false }
        if (f.onlyAvailable) {
            // Only an explicit true passes; null availability is excluded.
            if (p.available != true) return false
            // An unknown freeUnits counts as 1, so only an explicit count of 0 or less excludes.
            if ((p.freeUnits ?: 1) <= 0) return false
        }
        if (f.breakfastIncluded && !p.breakfastIncluded) return false
        if (f.discountOnly && p.discountPercent == null) return false
        if (f.petsAllowed && !p.petsAllowed) return false
        if (f.newOnly && !p.isNew) return false
        val facilities = p.facilities
        // A "breakfast" facility request is also met by the breakfastIncluded flag; an empty
        // requested set passes, because all on an empty collection is true.
        if (!f.facilities.all { it in facilities || (it == "breakfast" && p.breakfastIncluded) }) return false
        if (!f.bedTypes.all { it in p.bedTypes }) return false
        if (!f.roomFeatures.all { it in p.roomFeatures }) return false
        // Every requested view key must appear among the property's views.
        return f.views.all { key -> p.views.any { v -> v.first == key } }
    }

    // ===== Favoriler =====

    /** oturum token'una kayıtlı favoriler.*/
    fun loadFavorites() {
        // Signed out, nothing is fetched and favoriteIds stays as it is.
        if (account == null) return
        viewModelScope.launch {
            // ne olur ne olmaz eski durum ≠ boş durum
            favoriteIds = runCatching { api.favorites().map { it.propertyId }.toSet() }
                .getOrDefault(favoriteIds)
        }
    }

    /** favoriyi aç/kapat */
    fun toggleFavorite(propertyId: String) {
        // The target state is computed before the optimistic change, so the server call and the
        // rollback both use the intended direction.
        val willBeOn = propertyId !in favoriteIds
        // hemen güncelle, başarısız olursa kaldırmak için tersine çevir
        favoriteIds = if (willBeOn) favoriteIds + propertyId else favoriteIds - propertyId
        viewModelScope.launch {
            val ok = runCatching { api.setFavorite(propertyId, willBeOn) }.isSuccess
            // The rollback applies to the current set, not a snapshot, so toggles of other ids
            // made in the meantime survive: with {a}, a failed add of b leaves {a} even if c was
            // added meanwhile, giving {a, c}.
            if (!ok) {
                // geri
                favoriteIds = if (willBeOn) favoriteIds - propertyId else favoriteIds + propertyId
            }
        }
    }

    // The location is awaited before the search so the first search can include it; a denied
    // permission still searches, without coordinates.
    fun onLocationPermission(granted: Boolean) {
        viewModelScope.launch {
            if (granted) myLocation = location.current()
            refresh(quiet = false)
        }
    }

    /** devam eden arama */
    private var searchJob: kotlinx.coroutines.Job? = null

    // With reload false, several filter fields can change without a network search, and properties
    // still re-filters at once because it derives from filter.
    fun update(reload: Boolean = true, change: (SearchFilter) -> SearchFilter) {
        filter = change(filter)
        if (reload) refresh()
    }

    fun refresh(quiet: Boolean = false) {
        // A quiet refresh does not interrupt one that is still running.
        if (quiet && searchJob?.isActive == true) return
        // A non-quiet refresh cancels the running search, so only the latest filter's results are
        // stored.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            if (!quiet) { loading = true; error = null }
            try {
                // konum biliniyorsa aramaya ekle
                val me = myLocation
                val result = api.search(filter, me?.latitude, me?.longitude)
                all = result.properties
                // Labels and groups are replaced only when the response carries them, so a
                // response without them keeps the earlier values.
                if (result.facilityLabels.isNotEmpty()) facilityLabels = result.facilityLabels
                if (result.facilityGroups.isNotEmpty()) facilityGroups = result.facilityGroups
                // konumları çöz
                points = points + coordinates.resolve(result.properties.map { it.id })
                if (selectedId != null && all.none { it.id == selectedId }) selectedId = null
            } catch (e: Exception) {
                // Cancellation stays silent, and so does any failure of a quiet refresh; on
                // failure `all` keeps the previous results.
                if (e !is CancellationException && !quiet) error = e.message
            } finally {
                loading = false
            }
        }
    }

    // The server's distance wins; otherwise haversine is used, and the result is null when either
    // location or the property's point is unknown.
    fun distanceKm(p: Property): Double? {
        p.distanceKm?.let { return it }
        val me = myLocation ?: return null
        val pt = points[p.id] ?: return null
        return haversineKm(me, pt)
    }

    /** The promo discount of the listed property the room belongs to. */
    fun discountFor(offer: RoomOffer): Double? = all.firstOrNull { p -> p.rooms.any { it.id == offer.id } }?.discountPercent

    /** Shows a message on the map screen's error line. */
    fun showError(message: String?) { error = message }

    /** The cabinet's stays with their reviews into [list], or the failure into [error]. */
    suspend fun loadReviews(list: MutableState<List<MyStayReview>>, error: MutableState<String?>) {
        // On success the error is cleared; on failure the previous list stays.
        runCatching { api.myReviews() }.onSuccess { list.value = it; error.value = null }.onFailure { error.value = it.message }
    }

    // Returns the Result so the caller decides how to handle a failure.
    suspend fun updateProfile(first: String, last: String, birth: String?, gender: String?, country: String?) =
        runCatching { api.updateProfile(first, last, birth, gender, country) }

    /** After a profile save: the signed-in account takes the saved "first last" name and e-mail. */
    fun updateSessionProfile(name: String, email: String?) {
        // Splits at the first space: "Ali Veli Can" gives first "Ali" and last "Veli Can", while
        // "Ali" gives a null last name; a null email keeps the old one, and a null account stays
        // null.
        account = account?.let { it.copy(firstName = name.substringBefore(' '), lastName = name.substringAfter(' ', "").ifBlank { null }, email = email ?: it.email) }
    }

    // Clears local state only, with no server call, unlike logout.
    fun forgetAccount() {
        account = null
        avatar = null
        favoriteIds = emptySet()
    }
    // Account is set first because loadFavorites checks it at once and reloadAvatar reads it in
    // its coroutine.
    fun signedIn(value: Account) {
        account = value
        loadFavorites()
        reloadAvatar()
    }
    fun logout() {
        // Local state is cleared only after api.logout returns.
        viewModelScope.launch {
            api.logout()
            account = null
            avatar = null
            favoriteIds = emptySet()
        }
    }

    companion object {
        fun haversineKm(a: GeoPoint, b: GeoPoint): Double {
            // Mean Earth radius in kilometres.
            val r = 6371.0088
            val dLat = Math.toRadians(b.latitude - a.latitude)
            val dLon = Math.toRadians(b.longitude - a.longitude)
            val h = sin(dLat / 2).let { it * it } +
                cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) *
                sin(dLon / 2).let { it * it }
            // coerceAtMost keeps rounding error from pushing asin outside its domain. Example:
            // points one degree of latitude apart give h ≈ 7.615e-5, and
            // 2·asin(0.008727)·6371.0088 ≈ 111.19 km.
            return r * 2 * asin(sqrt(h).coerceAtMost(1.0))
        }
    }
}
