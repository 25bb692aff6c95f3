/*
 * A node of a singly linked list whose next link is changed atomically through NEXT. Written in
 * Java because an updater cannot reach a Kotlin private field.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class ListNode {
    public static final AtomicReferenceFieldUpdater<ListNode, Object> NEXT =
            AtomicReferenceFieldUpdater.newUpdater(ListNode.class, Object.class, "next");

    public volatile Object next;
}
