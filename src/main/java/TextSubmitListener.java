/**
 * Callback interface: onSubmit receives the entered text and an int parameter.
 */
public interface TextSubmitListener
{
	void onSubmit( String text, int param );
}
