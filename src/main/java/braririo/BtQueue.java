/*
 * Keeps objects in first-in first-out order on a singly linked list: push appends at tail, pop
 * takes from top, and a counter tracks the size.
 */
package braririo;

/**
 * Simple FIFO queue backed by a singly linked list.
 */
final class BtQueue{
	private class LLNode{
		public Object data;
		public LLNode next;
	}
	LLNode top, tail;
	public BtQueue(){
		top=null;
		tail=null;
	}
	private int size=0;
	public Object pop(){
		if(top==null) return null;
		Object return_data = top.data;
		// Removing the last node clears tail too, so the next push takes the empty-list branch;
		// popping an empty queue returns null.
		if (top.next==null){
			top=null;
			tail=null;
		}else{
			top=top.next;
		}
		size--;
		return return_data;
	}
	public void push(Object obj){
		if (top==null){
			top=new LLNode();
			top.data=obj;
			tail=top;
		}else{
			tail.next=new LLNode();
			tail.next.data=obj;
			tail=tail.next;
		}
		size++;
	}
	public final boolean isEmpty(){
		return (top==null);
	}
	public final int size(){
		return size;
	}
}
