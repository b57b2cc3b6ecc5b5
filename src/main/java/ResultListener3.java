public interface ResultListener3
{
	void onSubmit( String text, int param );
}
