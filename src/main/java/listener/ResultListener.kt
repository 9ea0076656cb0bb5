package listener

interface ResultListener {
    fun onResultReceived(resultCode: Int, data: Any?)
}
