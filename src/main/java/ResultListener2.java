public interface ResultListener2 {
	void onEvent(int command, Object obj);

}
