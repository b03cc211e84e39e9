package inspector

/** 读取 `items[index]`（越界时抛出异常），始终返回 null。
 * @param items 列表数据
 */
class ItemLookup(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The read is kept only for its bounds check; the value is discarded.
     */
    fun getItemAt(index: Int): Any? {
        items[index]
        return null
    }

    override fun invoke(index: Int): Any? = getItemAt(index)
}
