package weather

/** Current weather: a WMO condition code (negative when unknown), day or night, °C and a description. */
data class WeatherData(
    val conditionCode: Int,
    val isDay: Boolean,
    val temperature: Double,
    val description: String,
)
