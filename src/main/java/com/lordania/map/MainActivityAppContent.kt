/*
 * Builds the activity's whole Compose tree. One AppViewModel and one NavHostController are created
 * at the top and handed to every destination through small factory functions, so all screens share
 * the same model. Before the graph is built, it reads or creates a persistent visitor id and
 * starts two keyed effects: one is given that id, and the other may raise the update dialog
 * through shared MutableState holders. The property destination and the dates dialog are linked by
 * two more holders. The dialog's callback consumes a stored property and room pair to jump to the
 * booking route.
 */
package com.lordania.map

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.DatesDialog
import com.lordania.map.ui.Text
import java.util.UUID

/**
 * Root composable for the activity: builds the navigation graph and owns the app-update prompt
 * and the dates dialog that sit above it.
 */
internal class MainActivityAppContent(
    private val activity: MainActivity,
) {
    /**
     * Marked operator so callers invoke an instance directly, as in
     * MainActivityAppContent(activity)(); the model, nav controller and every state holder come
     * from the current composition, and the class keeps no field besides the activity.
     */
    @Composable
    operator fun invoke() {
        // Resolved here, outside the NavHost, from the nearest ViewModelStoreOwner, so every
        // destination below receives this same instance rather than one scoped to its own back
        // stack entry.
        val model: AppViewModel = viewModel()
        // Passed by reference to every Screen factory and to the dates callback, so all
        // navigation, including the jump to booking after dates are chosen, goes through this one
        // controller.
        val nav = rememberNavController()
        // Anonymous visit id, generated once and kept in preferences.
        val visitorId =
            remember {
                // Private preferences file; the id is stored under the key id and survives
                // restarts, so a new one is created only when none is stored yet.
                val prefs: SharedPreferences = activity.getSharedPreferences("talamap_visit", Context.MODE_PRIVATE)
                // A UUID with its dashes stripped leaves 32 hex characters; apply() writes in the
                // background, so the new value is returned at once. Because remember has no keys,
                // this lookup runs once for as long as the composable stays in composition.
                prefs.getString("id", null) ?: UUID.randomUUID().toString().replace("-", "").also {
                    prefs.edit().putString("id", it).apply()
                }
            }
        // Used as a key below, so the visit effect is rebuilt and relaunched whenever the
        // lifecycle owner changes.
        val owner = LocalLifecycleOwner.current
        // Cached per owner and model pair; visitorId is not a key because it is fixed after the
        // first composition.
        val visitsEffect = remember(owner, model) { observeVisitsEffect(owner, model, visitorId) }
        // Two-argument form: owner is the key and visitsEffect is the suspend block. The coroutine
        // restarts only when owner changes and is cancelled when this composable leaves
        // composition.
        LaunchedEffect(owner, visitsEffect)
        // Shared between the version-check effect, which receives both holders, and the dialog
        // buttons. The flag starts false and the version starts at 0, so no dialog shows until the
        // effect writes them.
        val updateAvailableState = remember { mutableStateOf(false) }
        val latestVersionState = remember { mutableStateOf(0) }
        // Keyed on model alone; the two holders are remembered above and stay the same objects, so
        // they need not be keys.
        val versionCheckEffect = remember(model) { checkLatestVersionEffect(model, latestVersionState, updateAvailableState) }
        // A Unit key means the check runs once when this composable enters composition, not on
        // each recomposition.
        LaunchedEffect(Unit, versionCheckEffect)
        // While the flag is true the dialog is shown. Back or an outside tap calls
        // onDismissRequest, which clears the flag and removes the dialog on the next
        // recomposition. The confirm builder receives the activity, the model and both holders.
        if (updateAvailableState.value) {
            // Every argument after text passes the matching AlertDialogDefaults value, so the
            // dialog looks like a plain Material 3 alert.
            AlertDialog(
                onDismissRequest = { updateAvailableState.value = false },
                confirmButton = alertConfirmButton(activity, model, updateAvailableState, latestVersionState),
                modifier = Modifier,
                dismissButton = { UpdateDismissButton(updateAvailableState) },
                icon = null,
                title = { Text("Yeni versiya var") },
                text = { Text("Tətbiqin yeni versiyası hazırdır. Yeniləmək istəyirsiniz?") },
                shape = androidx.compose.material3.AlertDialogDefaults.shape,
                containerColor = androidx.compose.material3.AlertDialogDefaults.containerColor,
                iconContentColor = androidx.compose.material3.AlertDialogDefaults.iconContentColor,
                titleContentColor = androidx.compose.material3.AlertDialogDefaults.titleContentColor,
                textContentColor = androidx.compose.material3.AlertDialogDefaults.textContentColor,
                tonalElevation = androidx.compose.material3.AlertDialogDefaults.TonalElevation,
                properties = androidx.compose.ui.window.DialogProperties(),
            )
        }
        // Hoisted above the NavHost because the dates dialog is composed outside it; only the
        // property destination receives this flag, through propertyScreen.
        val showDatesState = remember { mutableStateOf(false) }
        // Property id and room id waiting to be booked once dates exist; null means no booking is
        // pending.
        val pendingDatesState = remember { mutableStateOf<Pair<String, String>?>(null) }
        // Starts at map; other routes are reached by navigating with a route string. Path
        // placeholders without a navArgument entry, such as {id}, default to String arguments, so
        // chat/42 gives id "42". Each destination passes null transitions, so the NavHost's own
        // defaults apply.
        NavHost(
            navController = nav,
            startDestination = "map",
            modifier = Modifier,
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
            route = null as String?,
            sizeTransform = null,
            builder = {
                composable(
                    route = "map",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = mapScreen(model, nav),
                )
                composable(
                    route = "property/{id}",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = propertyScreen(model, nav, pendingDatesState, showDatesState),
                )
                composable(
                    route = "route/{id}?name={name}",
                    arguments =
                        kotlin.collections.listOf(
                            androidx.navigation.navArgument("name") {
                                // name is an optional query argument: route/7 leaves it null,
                                // while route/7?name=Park sets it to "Park". id stays a required
                                // path segment.
                                this.type = androidx.navigation.NavType.StringType
                                this.nullable = true
                                this.defaultValue = null
                            },
                        ),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = routeScreen(model, nav),
                )
                composable(
                    route = "book/{propertyId}/{roomId}",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = bookScreen(model, nav),
                )
                composable(
                    route = "account",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = accountScreen(model, nav),
                )
                composable(
                    route = "reservation/{id}",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = reservationScreen(model, nav),
                )
                composable(
                    route = "chat/{id}",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = chatScreen(model, nav),
                )
                composable(
                    route = "messages",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = messagesScreen(model, nav),
                )
                composable(
                    route = "favorites",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = favoritesScreen(model, nav),
                )
                composable(
                    route = "notifications",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = notificationsScreen(model, nav),
                )
                composable(
                    route = "profile",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = profileScreen(model, nav),
                )
                composable(
                    route = "reservations",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = reservationsScreen(model, nav),
                )
                composable(
                    route = "reviews",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = reviewsScreen(model, nav),
                )
                composable(
                    route = "complaints",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = complaintsScreen(model, nav),
                )
                composable(
                    route = "tour-requests",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = tourRequestsScreen(model, nav),
                )
                composable(
                    route = "settings",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = settingsScreen(model, nav),
                )
                composable(
                    route = "support",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = supportScreen(model, nav),
                )
                composable(
                    route = "language",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = languageScreen(nav),
                )
                composable(
                    route = "login",
                    arguments = kotlin.collections.emptyList(),
                    deepLinks = kotlin.collections.emptyList(),
                    enterTransition = null,
                    exitTransition = null,
                    popEnterTransition = null,
                    popExitTransition = null,
                    sizeTransform = null,
                    content = loginScreen(model, nav),
                )
            },
        )
        // Composed after and outside the NavHost, so it does not depend on which destination is
        // current.
        if (showDatesState.value) {
            DatesDialog(
                model,
                {
                    // Once dates are set, continue to booking for the pending property and room.
                    showDatesState.value = false
                    // The pair is read and cleared before the check, so it is used at most once.
                    // If no dates were chosen, it is dropped and a later dialog cannot replay an
                    // old booking.
                    val pendingDates = pendingDatesState.value
                    pendingDatesState.value = null
                    // Both conditions must hold: with pending ("12", "3") and dates set, this
                    // navigates to book/12/3; with dates missing, the user stays on the current
                    // screen.
                    if (pendingDates != null && model.filter.hasDates) {
                        nav.navigate("book/${pendingDates.first}/${pendingDates.second}")
                    }
                },
            )
        }
    }
}

/** The content of one destination: each route shows its screen through its wrapper. */
private typealias Screen = @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
/**
 * Each factory returns a lambda that captures model and nav. Inside it, this is the
 * AnimatedContentScope and it is the NavBackStackEntry. Map and favorites ignore the entry, and
 * the other wrappers receive it.
 */
private fun mapScreen(model: AppViewModel, nav: NavHostController): Screen = { MapRoute(model, nav) }
/**
 * The only factory given the two dates holders, which it passes through to PropertyRoute along
 * with the entry.
 */
private fun propertyScreen(model: AppViewModel, nav: NavHostController, pendingDatesState: MutableState<Pair<String, String>?>, showDatesState: MutableState<Boolean>): Screen = { PropertyRoute(model, nav, pendingDatesState, showDatesState, it) }
private fun routeScreen(model: AppViewModel, nav: NavHostController): Screen = { RouteScreenRoute(model, nav, it) }
private fun bookScreen(model: AppViewModel, nav: NavHostController): Screen = { BookingRoute(model, nav, it) }
private fun accountScreen(model: AppViewModel, nav: NavHostController): Screen = { AccountRoute(model, nav, it) }
/**
 * Reservation, chat and messages call a Content method with the scope and entry. The destinations
 * from notifications to support use operator invoke with the same two arguments. Each wrapper
 * object is constructed inside the lambda, so a new one is made whenever that lambda recomposes.
 */
private fun reservationScreen(model: AppViewModel, nav: NavHostController): Screen = { ReservationDestination(model, nav).Content(this, it) }
private fun chatScreen(model: AppViewModel, nav: NavHostController): Screen = { ChatDestination(model, nav).Content(this, it) }
private fun messagesScreen(model: AppViewModel, nav: NavHostController): Screen = { ConversationsDestination(model, nav).Content(this, it) }
private fun favoritesScreen(model: AppViewModel, nav: NavHostController): Screen = { FavoritesRoute(model, nav) }
private fun notificationsScreen(model: AppViewModel, nav: NavHostController): Screen = { NotificationsDestination(model, nav)(this, it) }
private fun profileScreen(model: AppViewModel, nav: NavHostController): Screen = { ProfileDestination(model, nav)(this, it) }
private fun reservationsScreen(model: AppViewModel, nav: NavHostController): Screen = { ReservationsDestination(model, nav)(this, it) }
private fun reviewsScreen(model: AppViewModel, nav: NavHostController): Screen = { ReviewsDestination(model, nav)(this, it) }
private fun complaintsScreen(model: AppViewModel, nav: NavHostController): Screen = { ComplaintsDestination(model, nav)(this, it) }
private fun tourRequestsScreen(model: AppViewModel, nav: NavHostController): Screen = { TourRequestsDestination(model, nav)(this, it) }
private fun settingsScreen(model: AppViewModel, nav: NavHostController): Screen = { SettingsDestination(model, nav)(this, it) }
private fun supportScreen(model: AppViewModel, nav: NavHostController): Screen = { SupportDestination(model, nav)(this, it) }
/**
 * The only factory without the model; the language screen receives just nav and the entry.
 */
private fun languageScreen(nav: NavHostController): Screen = { LanguageRoute(nav, it) }
private fun loginScreen(model: AppViewModel, nav: NavHostController): Screen = { LoginRoute(model, nav, it) }
