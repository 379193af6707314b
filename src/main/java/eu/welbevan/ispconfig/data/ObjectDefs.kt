/*
 * Declares the field layouts, remote method names, ownership rules, sort orders, filters and
 * groupings for mail objects, DNS zones and records, clients and websites, with every row handled
 * as a Map<String, String> keyed by field name. Each ObjectDef gets its comparators from the
 * shared builders nachTitel, nachAlter, nach and umleitungSortierungen. Alias, forward and
 * catchall share one sort set, and all mail objects except domains group by the text after the @.
 * DNS_RECORD and DNS_ZONE leave some method names blank, and for records dnsMethod builds the name
 * from the record type and action, so dnsMethod("AAAA", "add") gives "dns_aaaa_add". kundenName
 * serves as the client title and as the key of the client name sorts, so what a list shows and how
 * it sorts follow the same fallback chain.
 */
package eu.welbevan.ispconfig.data

/** Eingabemuster für Datum, Dezimal- und Ganzzahlen. */
internal val DATUM = Regex("\\d{4}-\\d{2}-\\d{2}")
/**
 * An optional minus, one to twelve digits and an optional fraction of one to four digits after a
 * dot or a comma. "-12,5" and "3.1415" fit the whole pattern, but "1.23456" does not, because the
 * fraction is capped at four digits. The pattern has no anchors of its own, so it only checks a
 * whole value where it is matched against the entire input.
 */
internal val DEZIMAL = Regex("-?\\d{1,12}([.,]\\d{1,4})?")
/**
 * The same integer part as DEZIMAL without a fraction. Twelve digits reach at most 999999999999,
 * which fits a Long but not an Int, so a value that passes can still overflow toInt. "-0" also
 * fits.
 */
internal val GANZZAHL = Regex("-?\\d{1,12}")

/** Filter nach dem Feld `active`: alle, aktive, inaktive. */
val AKTIV_FILTER: List<Filterart<Map<String, String>>> = listOf(
    Filterart("alle", "Alle") { true },
    Filterart("aktiv", "Aktiv") { r -> r["active"] != "n" },
    Filterart("inaktiv", "Inaktiv") { r -> r["active"] == "n" },
)

/**
 * One shared definition of the active switch, used by six objects: the mail domain, alias, forward
 * and catchall, the DNS zone and the DNS record. It has no vorgabe, unlike the website's own
 * active field, which defaults to "y". Changing it here changes all six forms at once.
 */
private val ACTIVE = FieldDef("active", "Aktiv", FieldType.YESNO)

/** Mail-Domains. */
val MAIL_DOMAIN = ObjectDef(
    id = "mail_domain",
    title = "Mail-Domain",
    plural = "Mail-Domains",
    getMethod = "mail_domain_get",
    addMethod = "mail_domain_add",
    updateMethod = "mail_domain_update",
    primaryKey = "domain_id",
    displayField = "domain",
    fields = listOf(
        FieldDef("domain", "Domain", FieldType.TEXT, required = true),
        FieldDef(
            "client_id", "Kunde", FieldType.CLIENT, createOnly = true,
            hint = "Gehört die Domain einem Kunden, sieht er sie im Panel und sie zählt gegen seine Limits.",
        ),
        FieldDef("server_id", "Server", FieldType.SERVER, required = true, role = "mail_server"),
        ACTIVE,
    ),
    besitzer = Besitzer.AusFeld("client_id"),
    sortierungen = nachTitel("Domain", { it["domain"].orEmpty() }, "domain_id"),
)

/** Mail-Postfächer. */
val MAIL_USER = ObjectDef(
    id = "mail_user",
    title = "Postfach",
    plural = "Postfächer",
    getMethod = "mail_user_get",
    addMethod = "mail_user_add",
    updateMethod = "mail_user_update",
    primaryKey = "mailuser_id",
    displayField = "email",
    subtitleField = "name",
    fields = listOf(
        FieldDef("email", "Adresse", FieldType.EMAIL, required = true, createOnly = true),
        FieldDef("name", "Name", FieldType.TEXT),
        FieldDef("password", "Passwort", FieldType.PASSWORD, hint = "Leer lässt das bestehende Passwort unverändert."),
        FieldDef("quota", "Speicher in MB", FieldType.NUMBER, hint = "0 = unbegrenzt", scale = FieldScale.MEGABYTES),
        FieldDef("cc", "Kopie an", FieldType.EMAIL, hint = "Leer = keine Kopie"),
        FieldDef("postfix", "Nimmt Mail an", FieldType.YESNO),
        FieldDef("disableimap", "IMAP gesperrt", FieldType.YESNO),
        FieldDef("disablesmtp", "SMTP-Versand gesperrt", FieldType.YESNO),
    ),
    besitzer = Besitzer.AusMailDomain("email"),
    sortierungen = listOf<Sortierart<Map<String, String>>>(
        Sortierart("name", "Adresse (A bis Z)", Listen.nachText { it["email"].orEmpty() }),
        Sortierart("person", "Name (A bis Z)", nach({ it["name"].orEmpty() }, { it["email"].orEmpty() })),
        Sortierart("domain", "Domain, dann Adresse", nach({ it["email"].orEmpty().substringAfter('@') }) { m ->
            m["email"].orEmpty()
        }),
        Sortierart(
            "quota", "Größtes Postfach zuerst", { a, b ->
                (b["quota"]?.toLongOrNull() ?: 0L).compareTo(a["quota"]?.toLongOrNull() ?: 0L)
            },
        ),
    ) + nachAlter("mailuser_id"),
    filter = listOf(
        Filterart("alle", "Alle") { true },
        Filterart("annahme_aus", "Nimmt keine Mail an") { r -> r["postfix"] == "n" },
        Filterart("gesperrt", "IMAP oder SMTP gesperrt") { r ->
            r["disableimap"] == "y" || r["disablesmtp"] == "y"
        },
    ),
    gruppierung = mailDomain("email"),
    suchfelder = listOf("cc"),
)

/** Mail-Aliase, liegen als Forwarding mit type=alias vor. */
val MAIL_ALIAS = ObjectDef(
    id = "mail_alias",
    title = "Alias",
    plural = "Aliase",
    getMethod = "mail_alias_get",
    addMethod = "mail_alias_add",
    updateMethod = "mail_alias_update",
    primaryKey = "forwarding_id",
    displayField = "source",
    subtitleField = "destination",
    fixedParams = mapOf("type" to "alias"),
    fields = listOf(
        FieldDef("source", "Alias-Adresse", FieldType.EMAIL, required = true),
        FieldDef("destination", "Ziel", FieldType.EMAIL, required = true),
        FieldDef("server_id", "Server", FieldType.SERVER, required = true, role = "mail_server"),
        ACTIVE,
    ),
    besitzer = Besitzer.AusMailDomain("source"),
    sortierungen = umleitungSortierungen("forwarding_id"),
    gruppierung = mailDomain("source"),
)

/** Mail-Weiterleitungen. */
val MAIL_FORWARD = ObjectDef(
    id = "mail_forward",
    title = "Weiterleitung",
    plural = "Weiterleitungen",
    getMethod = "mail_forward_get",
    addMethod = "mail_forward_add",
    updateMethod = "mail_forward_update",
    primaryKey = "forwarding_id",
    displayField = "source",
    subtitleField = "destination",
    fixedParams = mapOf("type" to "forward"),
    fields = listOf(
        FieldDef("source", "Adresse", FieldType.EMAIL, required = true),
        FieldDef("destination", "Ziel", FieldType.MULTILINE, required = true, hint = "Mehrere Ziele je Zeile"),
        FieldDef("server_id", "Server", FieldType.SERVER, required = true, role = "mail_server"),
        ACTIVE,
    ),
    besitzer = Besitzer.AusMailDomain("source"),
    sortierungen = umleitungSortierungen("forwarding_id"),
    gruppierung = mailDomain("source"),
)

/** Mail-Catchalls. Die Quelle ist ein Domain-Muster wie @example.net. */
val MAIL_CATCHALL = ObjectDef(
    id = "mail_catchall",
    title = "Catchall",
    plural = "Catchalls",
    getMethod = "mail_catchall_get",
    addMethod = "mail_catchall_add",
    updateMethod = "mail_catchall_update",
    primaryKey = "forwarding_id",
    displayField = "source",
    subtitleField = "destination",
    fixedParams = mapOf("type" to "catchall"),
    fields = listOf(
        FieldDef("source", "Domain-Muster", FieldType.TEXT, required = true, hint = "z. B. @example.net"),
        FieldDef("destination", "Ziel", FieldType.EMAIL, required = true),
        FieldDef("server_id", "Server", FieldType.SERVER, required = true, role = "mail_server"),
        ACTIVE,
    ),
    besitzer = Besitzer.AusMailDomain("source"),
    sortierungen = umleitungSortierungen("forwarding_id"),
    gruppierung = mailDomain("source"),
)

/** Die Mail-seitigen Objekte. */
val MAIL_OBJECTS = listOf(MAIL_DOMAIN, MAIL_USER, MAIL_ALIAS, MAIL_FORWARD, MAIL_CATCHALL)

/**
 * DNS-Zonen. Anlegen geht hier nicht (keine Add-Methode); ihre Records sind
 * [DNS_RECORD].
 */
val DNS_ZONE = ObjectDef(
    id = "dns_zone",
    title = "Zone",
    plural = "DNS-Zonen",
    getMethod = "dns_zone_get",
    addMethod = "",
    updateMethod = "dns_zone_update",
    primaryKey = "id",
    displayField = "origin",
    subtitleField = "ns",
    fields = listOf(
        FieldDef("origin", "Origin", FieldType.TEXT, required = true),
        FieldDef("ns", "Primärer Nameserver", FieldType.TEXT, required = true),
        FieldDef("mbox", "Verantwortliche Adresse", FieldType.TEXT, required = true),
        FieldDef("ttl", "TTL", FieldType.NUMBER),
        ACTIVE,
    ),
    sortierungen = nachTitel("Zone", { it["origin"].orEmpty() }, "id"),
)

/** Die Record-Typen, die sich hier wählen lassen. */
val DNS_RECORD_TYPES = listOf("A", "AAAA", "CNAME", "MX", "TXT", "NS", "SRV", "CAA")

/**
 * DNS-Records einer Zone. Die Methoden stehen leer; sie hängen am
 * Record-Typ (siehe [dnsMethod]).
 */
val DNS_RECORD = ObjectDef(
    id = "dns_rr",
    title = "DNS-Record",
    plural = "Records",
    getMethod = "",
    addMethod = "",
    updateMethod = "",
    primaryKey = "id",
    displayField = "name",
    subtitleField = "data",
    fields = listOf(
        FieldDef("type", "Typ", FieldType.SELECT, required = true, options = DNS_RECORD_TYPES.map { it to it }),
        FieldDef("name", "Name", FieldType.TEXT, required = true, hint = "Voll qualifiziert, mit Punkt am Ende"),
        FieldDef("data", "Wert", FieldType.TEXT, required = true),
        FieldDef("aux", "Prioritaet", FieldType.NUMBER, hint = "Nur für MX und SRV"),
        FieldDef("ttl", "TTL", FieldType.NUMBER),
        ACTIVE,
    ),
    updateSerial = true,
    besitzer = Besitzer.AusZone,
    sortierungen = listOf<Sortierart<Map<String, String>>>(
        Sortierart("name", "Name (A bis Z)", nach({ it["name"].orEmpty() }) { m -> m["type"].orEmpty() }),
        Sortierart("typ", "Typ, dann Name", nach({ it["type"].orEmpty() }) { m -> m["name"].orEmpty() }),
    ) + nachAlter("id"),
    gruppierung = Gruppierung("Typ") { r -> r["type"]?.uppercase() },
    suchfelder = listOf("type"),
)

/**
 * Kunden: gelesen über `client_get`, angelegt und geändert über die
 * `conmonitoring_client_*`-Methoden.
 */
val KUNDE = ObjectDef(
    id = "client",
    title = "Kunde",
    plural = "Kunden",
    getMethod = "client_get",
    addMethod = "conmonitoring_client_add",
    updateMethod = "conmonitoring_client_update",
    primaryKey = "client_id",
    displayField = "company_name",
    fields = listOf(
        FieldDef("customer_no", "Kundennummer", FieldType.TEXT, nurLesen = true),
        FieldDef("company_name", "Firma", FieldType.TEXT),
        FieldDef("gender", "Anrede", FieldType.SELECT, options = listOf("" to "Keine", "m" to "Herr", "f" to "Frau")),
        FieldDef("contact_firstname", "Vorname", FieldType.TEXT),
        // Das Panel verlangt den Nachnamen auch bei Firmen.
        FieldDef("contact_name", "Nachname", FieldType.TEXT, required = true, hint = "Pflicht im Panel, auch bei Firmen (Ansprechpartner)."),
        FieldDef("street", "Straße", FieldType.TEXT),
        FieldDef("zip", "PLZ", FieldType.TEXT),
        FieldDef("city", "Ort", FieldType.TEXT),
        FieldDef("country", "Land", FieldType.TEXT, vorgabe = "DE", formatHinweis = "zweistelliger Ländercode wie DE, AT oder CH.", format = Regex("[A-Z]{2}")),
        FieldDef("email", "E-Mail", FieldType.EMAIL, required = true, hint = "Pflicht im Panel."),
        FieldDef("telephone", "Telefon", FieldType.PHONE),
        FieldDef("mobile", "Mobil", FieldType.PHONE),
        FieldDef("internet", "Website", FieldType.TEXT),
        FieldDef("vat_id", "USt-IdNr.", FieldType.TEXT),
        FieldDef("notes", "Notizen", FieldType.MULTILINE),
        // Nur beim Anlegen: Benutzer und Passwort für den Login im Panel.
        FieldDef("username", "Benutzername (Panel)", FieldType.TEXT, createOnly = true, required = true, format = Regex("[\\w.\\-]{1,64}"), formatHinweis = "nur Buchstaben, Ziffern, Punkt, Binde- und Unterstrich."),
        FieldDef("password", "Passwort (Panel)", FieldType.PASSWORD, createOnly = true, required = true, hint = "Regel des Panels: mindestens 8 Zeichen, Stärke \"stark\"."),
        FieldDef(
            "template_master", "Vorlage", FieldType.LOOKUP, createOnly = true,
            hint = "Bestimmt die Limits. Ohne Vorlage gelten die Vorgaben des Panels (Mengen unbegrenzt).",
            lookup = Lookup(
                "client_templates_get_all", "template_id", "template_name", emptyMap(),
                mapOf("template_type" to "m"), listOf("0" to "Keine Vorlage"),
            ),
            vorgabe = "0",
        ),
    ),
    aufruf = Aufruf.KUNDE,
    titel = ::kundenName,
    untertitel = { r ->
        val nr = r["customer_no"]?.takeIf { it.isNotBlank() }?.let { "Nr. $it" }
        val ort = r["city"]?.takeIf { it.isNotBlank() }
        // Der Ansprechpartner steht, wo er nicht schon im Namen mitsteht
        // (bei einer Firma).
        val name = r["contact_name"]?.takeIf { it.isNotBlank() && r["company_name"].orEmpty().isNotBlank() }
        val person = name?.let { n ->
            listOfNotNull(r["contact_firstname"]?.takeIf { it.isNotBlank() }, n).joinToString(" ")
        }
        listOfNotNull(nr, ort, person).joinToString(" · ").takeIf { it.isNotBlank() }
    },
    zustand = { r ->
        listOfNotNull(
            "gesperrt".takeIf { r["locked"] == "y" },
            "gekündigt".takeIf { r["canceled"] == "y" },
        ).joinToString(", ").takeIf { it.isNotBlank() }
    },
    sortierungen = listOf<Sortierart<Map<String, String>>>(
        Sortierart("name", "Name (A bis Z)", Listen.nachText(::kundenName)),
        Sortierart("name_ab", "Name (Z bis A)", Listen.nachText(::kundenName).reversed()),
        Sortierart(
            "nummer", "Kundennummer",
            // Numerisch, soweit es eine Zahl ist; sonst ans Ende.
            compareBy<Map<String, String>> { it["customer_no"]?.toLongOrNull() ?: Long.MAX_VALUE }
                .then(Listen.nachText { it["customer_no"].orEmpty() }),
        ),
        Sortierart("ort", "Ort, dann Name", nach({ it["city"].orEmpty() }, ::kundenName)),
    ) + nachAlter("client_id"),
    filter = listOf(
        Filterart("alle", "Alle") { true },
        Filterart("aktiv", "Aktiv") { r -> r["locked"] != "y" && r["canceled"] != "y" },
        Filterart("gesperrt", "Gesperrt") { r -> r["locked"] == "y" },
        Filterart("gekuendigt", "Gekündigt") { r -> r["canceled"] == "y" },
    ),
    suchfelder = listOf(
        "email", "username", "customer_no", "contact_firstname",
        "contact_name", "street", "zip", "telephone", "mobile", "vat_id",
    ),
)

/**
 * Websites, gelesen, angelegt und geändert über die
 * `conmonitoring_web_domain_*`-Methoden. Die PHP-Version ist eine Auswahl
 * aus `conmonitoring_web_php_versions_get`, gefiltert auf den Server.
 */
val WEB_DOMAIN = ObjectDef(
    id = "web_domain",
    title = "Website",
    plural = "Websites",
    getMethod = "conmonitoring_web_domain_get",
    addMethod = "conmonitoring_web_domain_add",
    updateMethod = "conmonitoring_web_domain_update",
    primaryKey = "domain_id",
    displayField = "domain",
    fields = listOf(
        FieldDef(
            "domain", "Domain", FieldType.TEXT, required = true, createOnly = true,
            hint = "Ohne www, etwa example.de. Umlaute gehen.",
            // Mindestens ein Punkt und eine Endung aus 2+ Zeichen; Umlaute gehen.
            format = Regex("[\\p{L}\\p{N}.-]{1,253}\\.[\\p{L}\\p{N}-]{2,63}"),
            formatHinweis = "eine Domain wie example.de, ohne http:// und ohne Pfad.",
        ),
        FieldDef(
            "client_id", "Kunde", FieldType.CLIENT, createOnly = true,
            hint = "Der Kunde sieht die Website im Panel, sie zählt gegen seine Limits.",
        ),
        FieldDef("server_id", "Server", FieldType.SERVER, required = true, createOnly = true, role = "web_server"),
        FieldDef("active", "Aktiv", FieldType.YESNO, vorgabe = "y"),
        FieldDef(
            "ssl_letsencrypt", "Let's Encrypt", FieldType.YESNO, vorgabe = "y",
            hint = "Schaltet SSL mit ein. Die Domain muss schon auf den Server zeigen.",
        ),
        FieldDef("ssl", "SSL", FieldType.YESNO, vorgabe = "y", hint = "Aus schaltet auch Let's Encrypt aus."),
        FieldDef("rewrite_to_https", "Auf HTTPS umleiten", FieldType.YESNO, vorgabe = "y"),
        FieldDef(
            "php", "PHP", FieldType.SELECT, vorgabe = "php-fpm",
            options = listOf("php-fpm" to "PHP-FPM", "no" to "Kein PHP"),
        ),
        // Aus conmonitoring_web_php_versions_get, gefiltert auf den Server.
        FieldDef(
            "server_php_id", "PHP-Version", FieldType.LOOKUP, vorgabe = "0",
            hint = "Angeboten werden die Versionen des Servers.",
            lookup = Lookup(
                "conmonitoring_web_php_versions_get", "server_php_id", "name", emptyMap(),
                gruppeAus = "server_id", gruppeFeld = "server_id",
                zusaetzlich = listOf("0" to "Standard des Servers"),
            ),
        ),
        FieldDef("hd_quota", "Speicher in MB", FieldType.NUMBER, vorgabe = "-1", hint = "-1 = unbegrenzt"),
        FieldDef("traffic_quota", "Traffic in MB im Monat", FieldType.NUMBER, vorgabe = "-1", hint = "-1 = unbegrenzt"),
        FieldDef(
            "subdomain", "Automatische Subdomain", FieldType.SELECT, vorgabe = "www",
            options = listOf("www" to "www.", "none" to "Keine", "*" to "*. (alle)"),
        ),
        FieldDef(
            "redirect_type", "Weiterleitung", FieldType.SELECT,
            options = listOf("" to "Keine", "R=301,L" to "301 dauerhaft", "R" to "302 vorübergehend"),
        ),
        FieldDef("redirect_path", "Weiterleitungsziel", FieldType.TEXT, hint = "URL, nur mit Weiterleitung."),
        FieldDef("ip_address", "IPv4", FieldType.TEXT, vorgabe = "*", hint = "* = alle Adressen des Servers."),
        FieldDef("ipv6_address", "IPv6", FieldType.TEXT, hint = "Leer = keine."),
        FieldDef("aliasdomains", "Aliasdomains", FieldType.MULTILINE, nurLesen = true),
    ),
    besitzer = Besitzer.AusFeld("client_id"),
    untertitel = { r ->
        val server = r["server_name"]?.takeIf { it.isNotBlank() }
        val kunde = r["kunde"]?.takeIf { it.isNotBlank() }
        val php = if (r["php"] == "no") "ohne PHP" else r["php_version"]?.takeIf { it.isNotBlank() } ?: "Standard-PHP"
        listOfNotNull(server, kunde, php).joinToString(" · ").takeIf { it.isNotBlank() }
    },
    zustand = { r ->
        listOfNotNull(
            "inaktiv".takeIf { r["active"] == "n" },
            "ohne SSL".takeIf { r["ssl"] != "y" },
        ).joinToString(", ").takeIf { it.isNotBlank() }
    },
    sortierungen = listOf<Sortierart<Map<String, String>>>(
        Sortierart("name", "Domain (A bis Z)", Listen.nachText { it["domain"].orEmpty() }),
        Sortierart("name_ab", "Domain (Z bis A)", Listen.nachText<Map<String, String>> { it["domain"].orEmpty() }.reversed()),
        Sortierart("kunde", "Kunde, dann Domain", nach({ it["kunde"].orEmpty() }) { m -> m["domain"].orEmpty() }),
        Sortierart("server", "Server, dann Domain", nach({ it["server_name"].orEmpty() }) { m -> m["domain"].orEmpty() }),
    ) + nachAlter("domain_id"),
    filter = AKTIV_FILTER + Filterart("ohne_ssl", "Ohne SSL") { r -> r["ssl"] != "y" },
    gruppierung = Gruppierung("Server") { r -> r["server_name"] },
    suchfelder = listOf("kunde", "server_name", "php_version", "ip_address", "aliasdomains"),
)

/**
 * Die Auswahlwerte, die zum Wert des Gruppenfelds passen; Werte ohne Gruppe
 * passen immer. Ohne Gruppenfeld bleiben alle.
 */
fun Lookup.angeboten(alle: List<Auswahlwert>, feldwert: (String) -> String?): List<Auswahlwert> {
    // gruppeAus names the form field whose current value picks the group. For the website's PHP
    // versions, this is server_id. If a lookup has no such field, nothing is filtered and the list
    // comes back as passed in.
    val feld = gruppeAus ?: return alle
    // feldwert reads the current value of that field from the caller's form and may return null.
    // When no server is chosen yet, wert is null, so only entries whose gruppe is null survive the
    // filter below.
    val wert = feldwert(feld)
    // Entries without a group are always offered, and grouped entries only when they match
    // exactly. For example, if server_id is "2", the result is every ungrouped entry plus the
    // entries whose gruppe is "2". Entries for server "3" drop out, and the order of the input
    // list is kept.
    return alle.filter { it.gruppe == null || it.gruppe == wert }
}

/** Sortierung nach Titel auf- und absteigend, dann nach Alter. */
fun nachTitel(
    label: String,
    titel: (Map<String, String>) -> String,
    primaryKey: String,
): List<Sortierart<Map<String, String>>> = listOf<Sortierart<Map<String, String>>>(
    Sortierart("name", "$label (A bis Z)", Listen.nachText(titel)),
    Sortierart("name_ab", "$label (Z bis A)", Listen.nachText(titel).reversed()),
) + nachAlter(primaryKey)

/** Sortierung nach dem numerischen Primärschlüssel; fehlt er, zählt er als 0. */
fun nachAlter(primaryKey: String): List<Sortierart<Map<String, String>>> = listOf(
    Sortierart("neu", "Neueste zuerst", compareByDescending<Map<String, String>> { it[primaryKey]?.toLongOrNull() ?: 0L }),
    Sortierart("alt", "Älteste zuerst", compareBy<Map<String, String>> { it[primaryKey]?.toLongOrNull() ?: 0L }),
)

private fun nach(
    erst: (Map<String, String>) -> String,
    dann: (Map<String, String>) -> String,
): Comparator<Map<String, String>> = Listen.nachText(erst).then(Listen.nachText(dann))

/** Gruppiert nach der Domain hinter dem @ im Feld [feld]. */
private fun mailDomain(feld: String): Gruppierung<Map<String, String>> =
    Gruppierung("Domain") { r ->
        r[feld]?.substringAfter('@', "")?.lowercase()?.takeIf { it.isNotBlank() }
    }

private fun umleitungSortierungen(primaryKey: String): List<Sortierart<Map<String, String>>> =
    listOf<Sortierart<Map<String, String>>>(
        Sortierart("name", "Adresse (A bis Z)", nach({ it["source"].orEmpty() }, { it["destination"].orEmpty() })),
        Sortierart("ziel", "Ziel (A bis Z)", nach({ it["destination"].orEmpty() }, { it["source"].orEmpty() })),
        Sortierart(
            "domain", "Domain, dann Adresse",
            nach({ it["source"].orEmpty().substringAfter('@') }, { it["source"].orEmpty() }),
        ),
    ) + nachAlter(primaryKey)

/** Methodenname je Record-Typ, etwa `dns_a_add`. */
fun dnsMethod(recordType: String, action: String): String = "dns_${recordType.lowercase()}_$action"

/** Anzeigename eines Kunden: Firma, sonst Person, sonst Benutzername, sonst die Nummer. */
fun kundenName(r: Map<String, String>): String {
    // The company name wins whenever it is not blank, and a value of only spaces counts as absent.
    // The client untertitel mirrors this: it adds the contact person only when a company name is
    // present, because otherwise the person already appears here as the title.
    r["company_name"]?.takeIf { it.isNotBlank() }?.let { return it }
    // Joins the first and last name with one space and skips any part that is missing or blank.
    // For example, only contact_name "Meier" gives "Meier", and "Anna" plus "Meier" gives "Anna
    // Meier".
    val person = listOfNotNull(
        r["contact_firstname"]?.takeIf { it.isNotBlank() },
        r["contact_name"]?.takeIf { it.isNotBlank() },
    ).joinToString(" ")
    // person is empty only when both name parts are missing or blank, because joinToString over an
    // empty list gives "".
    if (person.isNotBlank()) return person
    // The panel username is the third choice. A blank value falls through to the number.
    r["username"]?.takeIf { it.isNotBlank() }?.let { return it }
    // This is the last resort and always yields some text. For example, client_id "17" gives
    // "Kunde 17", and a row without client_id gives "Kunde " with a trailing space. These fallback
    // titles also sort among the real names, since the name sorts use this function as their key.
    return "Kunde ${r["client_id"].orEmpty()}"
}
