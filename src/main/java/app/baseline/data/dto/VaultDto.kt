package app.baseline.data.dto

/** Event vault snapshot; the app keeps it without reading any of its fields. */
class VaultDto
