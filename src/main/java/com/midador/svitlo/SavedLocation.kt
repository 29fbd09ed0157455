package com.midador.svitlo

import kotlinx.serialization.Serializable

@Serializable
data class SavedLocation(val regionCpu: String, val group: String)
