/*
 * Field kinds; FieldDef.pruefe checks input formats only for DATE, DECIMAL and NUMBER.
 */
package eu.welbevan.ispconfig.data

enum class FieldType {
    TEXT,
    EMAIL,
    PASSWORD,
    NUMBER,
    YESNO,
    SELECT,
    MULTILINE,
    SERVER,
    PHONE,
    CLIENT,
    DATE,
    DECIMAL,
    LOOKUP,
}
