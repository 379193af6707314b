/*
 * Hosts the app's only activity and the Compose root that switches between a lock screen, the
 * setup form and five bottom-bar sections: server monitor, mail, DNS, web and customers.
 * MainActivity creates four view models, feeds their state flows into AppRoot, and passes down
 * promptBiometric, so unlocking and domain orders both go through the device's biometric or
 * credential prompt. AppRoot works out from that state which layer is open (form, list, server
 * detail, invoice area or domain area), and the same flags drive the title, back handling, toolbar
 * actions, floating buttons and body. The activity reports onStart and onStop to the lock with a
 * monotonic clock; whenever the lock reports locked, AppRoot hides setup and asks to unlock.
 */
package eu.welbevan.ispconfig

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import eu.welbevan.ispconfig.data.DNS_RECORD
import eu.welbevan.ispconfig.data.DNS_ZONE
import eu.welbevan.ispconfig.data.KUNDE
import eu.welbevan.ispconfig.data.KundeInfo
import eu.welbevan.ispconfig.data.MAIL_OBJECTS
import eu.welbevan.ispconfig.data.ObjectDef
import eu.welbevan.ispconfig.data.WEB_DOMAIN
import eu.welbevan.ispconfig.data.kundenName
import eu.welbevan.ispconfig.ui.AppViewModel
import eu.welbevan.ispconfig.ui.CrudViewModel
import eu.welbevan.ispconfig.ui.DomainsBereich
import eu.welbevan.ispconfig.ui.DomainsViewModel
import eu.welbevan.ispconfig.ui.KundenMenu
import eu.welbevan.ispconfig.ui.ObjectEditScreen
import eu.welbevan.ispconfig.ui.ObjectListScreen
import eu.welbevan.ispconfig.ui.RechnungenBereich
import eu.welbevan.ispconfig.ui.RechnungenViewModel
import eu.welbevan.ispconfig.ui.RechnungsAnsicht
import eu.welbevan.ispconfig.ui.SectionMenu
import eu.welbevan.ispconfig.ui.ServerDetailScreen
import eu.welbevan.ispconfig.ui.ServerListScreen
import eu.welbevan.ispconfig.ui.SetupScreen
import eu.welbevan.ispconfig.ui.WebMenu
import eu.welbevan.ispconfig.ui.domainTitel
import eu.welbevan.ispconfig.ui.label
import eu.welbevan.ispconfig.ui.rechnungsTitel

/**
 * Single composable root that derives every piece of chrome and content from the view models'
 * flows plus three local states: isConfigured, showSetup and section. promptBiometric takes a
 * result callback, and AppRoot calls it both to lift the lock and to guard domain orders.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppRoot(
    viewModel: AppViewModel,
    crud: CrudViewModel,
    rechnungen: RechnungenViewModel,
    domains: DomainsViewModel,
    promptBiometric: ((UnlockResult) -> Unit) -> Unit,
) {
    val store = viewModel.settings
    // Snapshot of the store, set to true only after saveAndVerify succeeds; it decides whether
    // setup may be left with the back gesture.
    var isConfigured by remember { mutableStateOf(store.isConfigured) }
    val locked by viewModel.lock.locked.collectAsState()
    // Grund des letzten gescheiterten Entsperrversuchs; null nach Erfolg.
    var unlockProblem by remember { mutableStateOf<UnlockResult?>(null) }
    // On a first launch without configuration, setup opens at once; it closes on a successful
    // save, on locking, or by back once configured.
    var showSetup by remember { mutableStateOf(!store.isConfigured) }
    var section by remember { mutableStateOf(Section.MONITOR) }

    val fleet by viewModel.fleet.collectAsState()
    val detail by viewModel.detail.collectAsState()
    val setupBusy by viewModel.setupBusy.collectAsState()
    val serverWahl by viewModel.serverWahl.collectAsState()
    val crudUi by crud.state.collectAsState()
    val rech by rechnungen.state.collectAsState()
    val domainsUi by domains.state.collectAsState()

    // Fragt das Gerät nach Entsperrung; nur bei Erfolg wird die Sperre aufgehoben.
    fun unlock() = promptBiometric { result ->
        unlockProblem = if (result != UnlockResult.UNLOCKED) result else null
        // A failed attempt stores NO_DEVICE_LOCK or ABGEBROCHEN for LockedScreen, and success
        // clears it, so a later lock starts without an old hint.
        if (result == UnlockResult.UNLOCKED) viewModel.lock.unlock()
    }

    // Beim Sperren sofort die Entsperrung anfordern, nach dem Entsperren neu laden.
    LaunchedEffect(locked) {
        if (locked) {
            // Locking hides setup, so after unlocking the body shows the current section rather
            // than the setup form.
            showSetup = false
            unlock()
        } else {
            // This branch also runs on the first composition when the app starts unlocked, not
            // only after an unlock.
            viewModel.refresh()
        }
    }

    // Restarted whenever the section changes, the lock lifts or setup closes. Mail, web and
    // customers load nothing here; they start from a menu, and their lists load when an object is
    // opened.
    LaunchedEffect(section, locked, showSetup) {
        // Im Setup- oder Sperrbildschirm lädt nichts.
        if (locked || showSetup) return@LaunchedEffect
        when (section) {
            Section.MONITOR -> viewModel.refresh()
            Section.MAIL, Section.WEB, Section.KUNDEN -> Unit
            Section.DNS -> crud.openZones()
        }
    }

    // The invoice and domain areas sit above the crud layer. For example, in KUNDEN with
    // rech.aktiv true, bereichOffen is true, so inForm and listeOffen are false even while
    // crudUi.editing is set.
    val rechnungenOffen = section == Section.KUNDEN && rech.aktiv
    val domainsOffen = section == Section.WEB && domainsUi.aktiv
    val bereichOffen = rechnungenOffen || domainsOffen
    // A form counts as open when a record is being edited or a new one created, unless an area
    // covers it.
    val inForm = !bereichOffen && (crudUi.editing != null || crudUi.creating)
    val serverOffen = section == Section.MONITOR && detail.server != null
    // Only gates the create button; at most one floating button shows, because rechnungenOffen
    // makes listeOffen false.
    val listeOffen = !bereichOffen && crudUi.def != null && !inForm
    // Gibt es eine Ebene, zu der "zurück" führt?
    val zeigeZurueck =
        inForm || serverOffen || bereichOffen ||
            (section == Section.MAIL && crudUi.def != null) ||
            (section == Section.DNS && crudUi.zone != null) ||
            (section == Section.KUNDEN && crudUi.def != null) ||
            (section == Section.WEB && crudUi.def != null)

    // Eine Domain-Bestellung läuft erst nach erfolgreicher Entsperrung.
    val nachEntsperren: (() -> Unit) -> Unit = { ok ->
        promptBiometric { r ->
            if (r == UnlockResult.UNLOCKED) {
                // The order runs only on UNLOCKED; both a missing device lock and a cancelled
                // prompt end in the same error message.
                ok()
            } else {
                domains.fehlerZeigen("Nicht bestellt: Entsperren abgebrochen.")
            }
        }
    }

    // Checks layers in the same precedence as the body, so each step closes only the topmost one.
    // Example: a DNS record form inside a zone needs two backs: closeForm, then leaveZone. After
    // that zeigeZurueck is false and the handler is disabled. DNS without a zone and the bare
    // server list match no branch.
    val zurueck: () -> Unit = {
        when {
            rechnungenOffen -> rechnungen.zurueck()
            domainsOffen -> domains.zurueck()
            inForm -> crud.closeForm()
            serverOffen -> viewModel.closeServer()
            section == Section.DNS && crudUi.zone != null -> crud.leaveZone()
            section == Section.MAIL || section == Section.KUNDEN ||
                section == Section.WEB -> crud.reset()
        }
    }
    // Off while locked or in setup; in setup only the handler below may take the back gesture.
    BackHandler(enabled = zeigeZurueck && !locked && !showSetup) {
        // When setup is shown without any configuration, neither handler is enabled, so the system
        // back gesture leaves the activity.
        zurueck()
    }
    // Setup reached again through the settings button closes without saving.
    BackHandler(enabled = showSetup && isConfigured && !locked) { showSetup = false }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // While locked the title is fixed, so no hostname, zone or customer name
                        // shows. Otherwise the areas' own title functions win over currentTitle
                        // unless setup is open.
                        Text(
                            if (locked) "ISPConfig" else when {
                                rechnungenOffen && !showSetup -> rechnungsTitel(rech)
                                domainsOffen && !showSetup -> domainTitel(domainsUi)
                                else -> currentTitle(section, crudUi.def, crudUi.zone, inForm, detail.server?.hostname, showSetup)
                            },
                        )
                        // The fleet summary (server count and overall severity) appears only on
                        // the server list, and only once fleet data exists.
                        if (!locked && section == Section.MONITOR && !serverOffen) {
                            fleet.fleet?.let { f ->
                                Text(
                                    "${f.serverCount} Server, ${label(f.severity)}",
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }
                },
                navigationIcon = {
                    if (zeigeZurueck && !showSetup && !locked) {
                        // Same action as the back gesture, so button and gesture always close the
                        // same layer.
                        IconButton(onClick = zurueck) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück")
                        }
                    }
                },
                actions = {
                    if (!locked && !showSetup && !inForm) {
                        // Hidden in forms. MONITOR is checked first, then the two areas; every
                        // other case reloads the crud list or zone list.
                        IconButton(
                            onClick = {
                                when {
                                    section == Section.MONITOR -> viewModel.refresh()
                                    rechnungenOffen -> rechnungen.neuLaden()
                                    domainsOffen -> domains.neuLaden()
                                    else -> crud.reload()
                                }
                            },
                        ) {
                            Icon(Icons.Default.Refresh, "Neu laden")
                        }
                    }
                    if (!locked && !showSetup) {
                        // Opens setup with the stored URL and user prefilled; back closes it
                        // without saving, because isConfigured is true by then.
                        IconButton(onClick = { showSetup = true }) {
                            Icon(Icons.Default.Settings, "Einstellungen")
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (!showSetup && !locked) {
                NavigationBar {
                    NavigationBarItem(
                        selected = section == Section.MONITOR,
                        onClick = { section = Section.MONITOR },
                        icon = { Icon(Icons.Default.Dns, null) },
                        label = { Text("Server") },
                    )
                    // Reset returns mail to its object menu, since the body shows SectionMenu
                    // while crudUi.def is null.
                    NavigationBarItem(
                        selected = section == Section.MAIL,
                        onClick = { section = Section.MAIL; crud.reset() },
                        icon = { Icon(Icons.Default.Email, null) },
                        label = { Text("Mail") },
                    )
                    // Tapping DNS while already in DNS reopens the zone list, leaving any open
                    // zone. From another section it only resets, and the section effect then calls
                    // openZones.
                    NavigationBarItem(
                        selected = section == Section.DNS,
                        onClick = { if (section == Section.DNS) crud.openZones() else crud.reset(); section = Section.DNS },
                        icon = { Icon(Icons.Default.Public, null) },
                        label = { Text("DNS") },
                    )
                    NavigationBarItem(
                        selected = section == Section.WEB,
                        onClick = { section = Section.WEB; crud.reset(); domains.schliessen() },
                        icon = { Icon(Icons.Default.Language, null) },
                        label = { Text("Web") },
                    )
                    // Also closes the invoice area, so entering Kunden always starts at its menu.
                    NavigationBarItem(
                        selected = section == Section.KUNDEN,
                        onClick = {
                            section = Section.KUNDEN
                            crud.reset()
                            rechnungen.schliessen()
                        },
                        icon = { Icon(Icons.Default.People, null) },
                        label = { Text("Kunden") },
                    )
                }
            }
        },
        floatingActionButton = {
            if (!showSetup && !locked && listeOffen && crud.canCreate()) {
                // Shown only over a plain object list, and only when crud.canCreate() allows
                // creating that object type.
                FloatingActionButton(onClick = { crud.startCreate() }) {
                    Icon(Icons.Default.Add, "Neu anlegen")
                }
            }
            if (!showSetup && !locked && rechnungenOffen && rech.ansicht == RechnungsAnsicht.Liste) {
                // Starts a new invoice; offered only in the invoice list view, not in its other
                // views.
                FloatingActionButton(onClick = { rechnungen.neu() }) {
                    Icon(Icons.AutoMirrored.Filled.ReceiptLong, "Abrechnen")
                }
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order is precedence: lock covers everything, then setup, then a form. The
            // area checks come before the web and customer branches that would otherwise match the
            // same section.
            when {
                // The last failure reason decides whether the screen shows the hint and the button
                // for device lock settings.
                locked -> LockedScreen(unlockProblem) { unlock() }
                showSetup -> SetupScreen(
                    initialUrl = store.baseUrl,
                    initialUser = store.username,
                    busy = setupBusy,
                ) { url, user, password, done ->
                    viewModel.saveAndVerify(url, user, password) { result ->
                        done(result)
                        // done hands the result back to SetupScreen first; only success marks the
                        // app configured and closes setup, and a failure leaves the form open.
                        result.onSuccess {
                            isConfigured = true
                            showSetup = false
                        }
                    }
                }
                // If crudUi.def is null, the form falls back to DNS_RECORD. Save and actions go
                // straight to the crud view model.
                inForm -> ObjectEditScreen(
                    def = crudUi.def ?: DNS_RECORD,
                    record = crudUi.editing,
                    saving = crudUi.saving,
                    error = crudUi.error,
                    servers = crudUi.servers,
                    kunden = crudUi.kunden,
                    lookups = crudUi.lookups,
                    onSave = crud::save,
                    onAktion = crud::aktionAusfuehren,
                    // Nur bei Kunden: Sprung in die Abrechnung dieses Kunden.
                    if (crudUi.def?.id == KUNDE.id) { kunde ->
                        OutlinedButton(
                            onClick = {
                                val info = KundeInfo(
                                    kunde["client_id"] ?: "",
                                    kundenName(kunde),
                                    kunde["customer_no"] ?: "",
                                )
                                crud.reset()
                                rechnungen.oeffnen(info)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The click builds KundeInfo from the record's client_id, display name
                            // and customer_no, with missing ids as empty strings, and runs
                            // crud.reset() before opening the invoices.
                            Text("Abrechnen")
                        }
                    } else {
                        // Other object types get no extra button under the form.
                        null
                    },
                )
                serverOffen -> ServerDetailScreen(detail)
                // Server list; tapping opens detail through openServer, which makes serverOffen
                // true on the next state.
                section == Section.MONITOR -> ServerListScreen(
                    fleet = fleet,
                    onOpen = viewModel::openServer,
                    choice = serverWahl,
                    onChange = viewModel::serverWahlSetzen,
                )
                // With no object chosen, mail shows its menu; the next branch can therefore use
                // def!! because def is non-null there.
                section == Section.MAIL && crudUi.def == null ->
                    SectionMenu(MAIL_OBJECTS) { crud.openObject(it) }
                section == Section.MAIL -> ObjectListScreen(
                    def = crudUi.def!!,
                    records = crudUi.records,
                    loading = crudUi.loading,
                    error = crudUi.error,
                    onOpen = crud::startEdit,
                    hinweis = crudUi.hinweis,
                    wahl = crudUi.wahl,
                    onWahl = crud::wahlSetzen,
                )
                // Placed before the web menu check, so an open domain area covers both the web
                // menu and web lists. Orders pass through nachEntsperren.
                domainsOffen -> DomainsBereich(domainsUi, domains, nachEntsperren)
                section == Section.WEB && crudUi.def == null ->
                    WebMenu(
                        { crud.openObject(WEB_DOMAIN) },
                        { domains.oeffnen() },
                    )
                section == Section.WEB -> ObjectListScreen(
                    def = crudUi.def!!,
                    records = crudUi.records,
                    loading = crudUi.loading,
                    error = crudUi.error,
                    onOpen = crud::startEdit,
                    hinweis = crudUi.hinweis,
                    wahl = crudUi.wahl,
                    onWahl = crud::wahlSetzen,
                )
                // Placed before the customer branches, so the invoice area covers the customer
                // menu and list.
                rechnungenOffen -> RechnungenBereich(rech, rechnungen)
                section == Section.KUNDEN && crudUi.def == null ->
                    KundenMenu(
                        { crud.openObject(KUNDE) },
                        { rechnungen.oeffnen() },
                    )
                section == Section.KUNDEN -> ObjectListScreen(
                    def = crudUi.def!!,
                    records = crudUi.records,
                    loading = crudUi.loading,
                    error = crudUi.error,
                    onOpen = crud::startEdit,
                    hinweis = crudUi.hinweis,
                    wahl = crudUi.wahl,
                    onWahl = crud::wahlSetzen,
                )
                else -> {
                    // Only DNS reaches this branch, since every other section has a branch above
                    // that ends its cases. The same list serves zones and records; without a zone
                    // it falls back to DNS_ZONE.
                    ObjectListScreen(
                        def = crudUi.def ?: DNS_ZONE,
                        records = crudUi.records,
                        loading = crudUi.loading,
                        error = crudUi.error,
                        // Ohne geöffnete Zone ist die Liste die Zonenliste.
                        onOpen = { if (crudUi.zone == null) crud.openZone(it) else crud.startEdit(it) },
                        hinweis = crudUi.hinweis,
                        wahl = crudUi.wahl,
                        onWahl = crud::wahlSetzen,
                    )
                }
            }
        }
    }
}

/** Bildschirm bei gesperrter App: Entsperr-Knopf und ggf. Hinweis auf eine fehlende Displaysperre. */
@Composable
private fun LockedScreen(problem: UnlockResult?, onUnlock: () -> Unit) {
    // The context is needed to start the system settings activity from the button.
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Gesperrt", style = MaterialTheme.typography.headlineSmall)
        // ABGEBROCHEN shows only the unlock button; the explanation and settings shortcut appear
        // only when the device has no screen lock.
        if (problem == UnlockResult.NO_DEVICE_LOCK) {
            Text(
                "Auf diesem Gerät ist keine Displaysperre eingerichtet. Ohne sie wäre die App ein " +
                    "offener Admin-Zugang zu allen Servern. Bitte zuerst eine PIN, ein Muster oder " +
                    "einen Fingerabdruck einrichten.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Opens the system security settings through the plain action string.
            Button(onClick = { context.startActivity(Intent("android.settings.SECURITY_SETTINGS")) }) {
                Text("Sperr-Einstellungen öffnen")
            }
        }
        Button(onClick = onUnlock) { Text("Entsperren") }
    }
}

/**
 * Checks follow the body's precedence. Examples: MAIL with no object gives "Mail"; MONITOR with a
 * server open gives its hostname; DNS inside a zone without an "origin" field gives an empty
 * title.
 */
private fun currentTitle(
    section: Section,
    def: ObjectDef?,
    zone: Map<String, String>?,
    inForm: Boolean,
    hostname: String?,
    showSetup: Boolean,
): String {
    if (showSetup) return "Einrichtung"
    if (inForm) return def?.title ?: "Bearbeiten"
    if (section == Section.MONITOR) return hostname ?: "Serverzustand"
    if (section == Section.MAIL) return def?.plural ?: "Mail"
    if (section == Section.KUNDEN) return def?.plural ?: "Kunden"
    if (section == Section.WEB) return def?.plural ?: "Web"
    // DNS: in einer Zone deren Name, sonst die Zonenliste.
    return zone?.let { it["origin"] ?: "" } ?: "DNS-Zonen"
}

/** Bereiche der unteren Navigationsleiste. */
enum class Section { MONITOR, MAIL, DNS, WEB, KUNDEN }

/** Ausgang einer Entsperr-Anfrage an das Gerät. */
enum class UnlockResult { UNLOCKED, NO_DEVICE_LOCK, ABGEBROCHEN }

/**
 * Einstieg der App. Eine FragmentActivity, weil BiometricPrompt eine braucht; die Sperrfrist misst
 * [AppLock] an onStop/onStart.
 */
class MainActivity : FragmentActivity() {
    /**
     * Activity-scoped view models created on first access; AppRoot only reads and calls them.
     */
    private val appViewModel: AppViewModel by viewModels()
    private val crudViewModel: CrudViewModel by viewModels()
    private val rechnungenViewModel: RechnungenViewModel by viewModels()
    private val domainsViewModel: DomainsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ab Android 13 zeigt die Hintergrundprüfung ihre Meldungen nur mit dieser Erlaubnis.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent {
            MaterialTheme {
                // The bound reference lets composables start the prompt, which needs this
                // FragmentActivity, without holding the activity themselves.
                AppRoot(appViewModel, crudViewModel, rechnungenViewModel, domainsViewModel, ::promptBiometric)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // elapsedRealtime is monotonic and keeps counting during deep sleep, so changing the wall
        // clock does not affect the lock timing.
        appViewModel.lock.onStart(SystemClock.elapsedRealtime())
    }

    override fun onStop() {
        super.onStop()
        // The stop time is recorded after the system's own onStop work, while the app goes to the
        // background.
        appViewModel.lock.onStop(SystemClock.elapsedRealtime())
    }

    /** Fragt das Gerät nach Biometrie oder Displaysperre; ohne Displaysperre NO_DEVICE_LOCK. */
    private fun promptBiometric(done: (UnlockResult) -> Unit) {
        // A missing KeyguardManager counts as no device lock. The prompt is then never shown and
        // done is called at once.
        if (getSystemService(KeyguardManager::class.java)?.isDeviceSecure != true) {
            done(UnlockResult.NO_DEVICE_LOCK)
            return
        }
        // Only success and error end the request. A single rejected fingerprint calls
        // onAuthenticationFailed, which is not overridden, so the prompt stays open and done is
        // not called yet.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                done(UnlockResult.UNLOCKED)

            // Every error, user cancel included, maps to ABGEBROCHEN; the code and message are
            // dropped.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                done(UnlockResult.ABGEBROCHEN)
        }
        // No negative button is set; with DEVICE_CREDENTIAL allowed, the prompt itself offers PIN,
        // pattern or password as a fallback to weak biometrics.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("ISPConfig entsperren")
            .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
            .build()
        // Callbacks run on the main executor, so done writes the Compose state in AppRoot on the
        // main thread.
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), callback).authenticate(info)
    }
}
