package inspector

/** 以索引及 `items[index]` 调用 [function]。
 * @param function (索引, 数据) -> 结果
 * @param items 列表数据
 */
class IndexedItemMapper(
    private val function: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    fun invokeIndexed(index: Int): Any? = function(index, items[index])

    override fun invoke(index: Int): Any? = invokeIndexed(index)
}
