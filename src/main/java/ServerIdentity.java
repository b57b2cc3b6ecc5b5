/**
 * ServerIdentity
 */
public class ServerIdentity {

    /** Variable <code>name</code> record name */
    private String name = null;

    /** Variable <code>token</code> access token */
    private String token = null;

    /** Variable <code>userId</code> user identifier */
    private String userId = null;

    /** Variable <code>host</code> address of target webserver */
    private String host = null;

    /** Variable <code>port</code> port number to use */
    private String port = null;

    /** Variable <code>path</code> path on the server */
    private String path = null;

    /** Variable <code>login</code> server account name */
    private String login = null;

    /** Variable <code>secret</code> server account password */
    private String secret = null;

    /** Variable <code>extra</code> additional value */
    private String extra = null;

    /**
     * Setter for the property <code>name</code>.
     * 
     * @param name
     */
    public void setName(String name){
        this.name = name;
    }

    /**
     * Setter for the property <code>userId</code>.
     * 
     * @param userId
     */
    public void setUserId(String userId) {
       this.userId = userId;
    }

    /**
     * Getter for the property <code>name</code>.
     * 
     * @return name
     */
    public String getName(){
        return name;
    }

    /**
     * Getter for the property <code>key</code>.
     * 
     * @return key
     */
    public String getKey() {

        StringBuffer key = new StringBuffer();

        if (null != userId) {
            key.append(userId);
        }
        else if (null != token) {
            key.append(token);
        }
        else if (null != host) {
    
            key.append(host).append(":");
            key.append(port).append(":");
            key.append(login).append(":");
            key.append(secret).append(":");
            key.append(path);
        }
        return key.toString();
    }
}
