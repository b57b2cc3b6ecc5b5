/**
 * Parses a tilde-separated setting "kind~name~text~enabled". For example, 3~foo~bar~1 gives kind
 * 3, name foo, text bar and enabled true; enabled is true only when the fourth part is 1. Fewer
 * than four parts give kind 6, empty name and text, and enabled false.
 */
public class TaggedSetting {
	
    private String name;
    private int kind;
    private String text;
    private boolean enabled;
                
    public TaggedSetting(String text) {
    	this.kind=6;
    	this.text="";
    	this.enabled=false;
       
        String[] settings = StringUtil.split(text, '~'); 
        if (settings.length < 4) {
        	kind=6;
        	name="";
        	this.text="";
        	enabled=false;
        } else {
    		kind = Integer.parseInt(settings[0]);
	    	name=settings[1];
    		this.text = settings[2];
    		enabled = Integer.parseInt(settings[3])==1;
    	}
    }
    
    public String getText() {
    	return this.text;
    }
    
    public int getKind() {
    	return kind;
    }

    public String getName() {
    	return name;
    }

    public boolean isEnabled() {
    	return enabled;
    }

}
