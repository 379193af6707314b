/*
 * Keeps the state of one server's detail view in one immutable value; the defaults give an empty,
 * idle start, and copy replaces single fields.
 */
package eu.welbevan.ispconfig.ui

import eu.welbevan.ispconfig.data.HistoryPoint
import eu.welbevan.ispconfig.data.Metric
import eu.welbevan.ispconfig.data.MonitorDetail
import eu.welbevan.ispconfig.data.SecurityEvent
import eu.welbevan.ispconfig.data.ServerState
import eu.welbevan.ispconfig.data.WpIssue

/**
 * A null server, disk, services or updates means that part has not been set yet, while every list
 * starts empty.
 */
data class DetailUiState(
    val server: ServerState? = null,
    val loading: Boolean = false,
    val metrics: List<Metric> = emptyList(),
    val load1: List<HistoryPoint> = emptyList(),
    val ram: List<HistoryPoint> = emptyList(),
    val events: List<SecurityEvent> = emptyList(),
    val disk: MonitorDetail? = null,
    val services: MonitorDetail? = null,
    val updates: MonitorDetail? = null,
    val wpIssues: List<WpIssue> = emptyList(),
    val error: String? = null,
)
