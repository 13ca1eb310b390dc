/*
 * A first-in, first-out list. When maxSize is given, a push that goes past it drops the oldest
 * item. A null maxSize leaves the queue unbounded, and pop returns null when the queue is empty.
 */
package com.galvavel.leafble.utilities

//Rudimentary FIXED SIZE QUEUE
class TayQ<T>(private val maxSize: Int? = null){
    val items = arrayListOf<T>()

    fun push(t: T){
        items.add(t)
        if(maxSize != null) {
            if (items.size > maxSize) {
                items.removeAt(0)
            }
        }
    }
    fun pop(): T?{
        if(items.size>0) return items.removeAt(0)
        return null
    }

    fun size():Int{
        return items.size
    }

    fun clear(){
        items.clear()
    }

}
