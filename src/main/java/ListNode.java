/**
 * Doubly linked list node holding a value and links to its neighbours.
 */
class ListNode {
	Object value;
	ListNode prev;
	ListNode next;
	
	ListNode(Object value,ListNode prev,ListNode next) {
		this.value = value;
		this.prev = prev;
		this.next = next;
	}
}
