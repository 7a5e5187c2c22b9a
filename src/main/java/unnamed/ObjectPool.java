/*
 * Keeps up to capacity objects in fixed slots, each tagged with an id so that live ids stay
 * numbered 0 to size-1 in insertion order. add fills the first empty slot with the next id, get
 * scans the slots for a matching id, and removeById empties one slot and then shifts every higher
 * id down by one. clear marks all slots empty with id -1.
 */
package unnamed;

public class ObjectPool {

    public Object[] items; // 对象集合
    public int[] ids;	// 每个槽位对应的id，-1为空
    public int size;    // 总数
    public int capacity;
    
    public ObjectPool(int capacity) { // 初始化对象池容量
        this.capacity = capacity;
        this.items = new Object[this.capacity];
        this.ids = new int[this.capacity];
        // Needed to set ids to -1; left at 0, get(0) would match every empty slot.
        this.clear();
    }

    // 添加
    public void add(Object o) {
        // A full pool drops the object without any signal.
        if(this.size < this.capacity)
            for(int idx = 0; idx < this.capacity;  idx++)
                if(this.items[idx] == null) {
                    this.ids[idx] = this.size++;
                    this.items[idx] = o;
                    return;
                }
    }

    // 获取对象池中指定索引值的对象
    public Object get(int index) { 
        for(int idx = 0; idx < this.capacity; idx++)
            if(index == this.ids[idx]) 
                return this.items[idx];
        return null; // 校验（到了尾还没找到的话）
    }

    public int count() {
        return size;
    }

    // 清空，切断对象，释放资源
    public void clear() { 
        this.size = 0;
        for (int idx = 0; idx < this.capacity; idx++) {
            this.items[idx] = null;
            this.ids[idx] = -1;
        }
    }

    // 根据索引值移除指定对象
    public void removeById(int id) {
        for(int idx = 0; idx < this.capacity; idx++)
            if(id == this.ids[idx]) {// id匹配的情况下
                this.ids[idx] = -1;	// 此id位置为空
                this.items[idx] = null; // 此位对象置空
                this.size--;	// 对象池大小自减
                break;
            }
        // With ids 0, 1 and 2, removing 1 leaves 0 and 2, and 2 becomes 1.
        for(int idx = 0; idx < this.capacity; idx++)
            if(this.ids[idx] > id) // 找id后面的所有idx，都减1
                this.ids[idx]--;
    }

    public void reset() {
        this.clear();
    }
}
