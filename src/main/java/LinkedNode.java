	/**
	 * Node of a doubly linked list, holding any Object value plus links to the following and
	 * preceding nodes.
	 */
	class LinkedNode {
		Object value;
		LinkedNode next;
		LinkedNode prev;

		LinkedNode(Object i_value, LinkedNode i_next, LinkedNode i_prev) {
			super();
			this.value = i_value;
			this.next = i_next;
			this.prev = i_prev;
		}

	}
