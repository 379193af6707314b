package eu.welbevan.ispconfig.data

/**
 * Bildet den Anzeigewert eines gespeicherten Feldwerts.
 * Passwörter werden nie in das Eingabefeld übernommen.
 */
fun formInitialValue(field: FieldDef, stored: String): String =
    if (field.type == FieldType.PASSWORD) "" else field.toDisplay(stored)

/**
 * Startwert für ein Feld in einem NEUEN Eintrag. Ein Passwortfeld startet bewusst
 * leer — unabhängig von seiner Vorgabe, die niemals sichtbar im Eingabefeld stehen darf.
 */
fun formNewValue(field: FieldDef): String =
    if (field.type == FieldType.PASSWORD) "" else field.vorgabe

/**
 * Liefert nur die im Formular gegenüber [initial] GEÄNDERTEN Felder als API-Wert.
 *
 * Schreibgeschützte Felder werden nie gesendet. Bei neuen Einträgen zählt jeder
 * nicht leere Wert; Passwörter werden nur gesendet, wenn sie nicht leer sind —
 * leer bedeutet "unverändert lassen".
 */
fun changedValues(
    fields: List<FieldDef>,
    values: Map<String, String>,
    initial: Map<String, String>,
    isNew: Boolean,
): Map<String, String> = fields
    .filterNot { it.nurLesen }
    .mapNotNull { field ->
        val current = values[field.key] ?: return@mapNotNull null
        // New entries send every non-blank value; an existing password field starts empty, so only
        // typed input counts.
        val include = if (isNew) {
            current.isNotBlank()
        } else if (field.type == FieldType.PASSWORD) {
            current.isNotBlank()
        } else {
            // A key absent from initial compares as null, so any present value counts as changed.
            current != initial[field.key]
        }
        if (include) field.key to field.toApi(current) else null
    }
    .toMap()
