/**
 * Mutable holder of address parts as strings, all starting null. toUrl builds its text from the
 * first of host, query or path that is set. Host or query is used alone; otherwise path, password,
 * user, scheme and port are joined with colons, and unset parts show as "null". With none of the
 * three set, it returns an empty string.
 */
public class ServerAddress{
	private String scheme;
	private String user;
	private String host;
	private String spare;
	private String fragment=null;
	private String path;
	private String query=null;
	private String port;
	private String password;
	public ServerAddress(){
		this.host=null;
		path=null;
		password=null;
		port=null;
		user=null;
		scheme=null;
		spare=null;
	}
	public String getHost(){
		return host;
	}
	public String getPort(){
		return port;
	}
	public String getPath(){
		return path;
	}
	public String getQuery(){
		return query;
	}
	public String toUrl(){
		StringBuffer buffer=new StringBuffer();
		if (host!=null){
			buffer.append(host);
		}else if (query!=null){
			buffer.append(query);
		}else if (path!=null){
			buffer.append(path).append(":");
			buffer.append(password).append(":");
			buffer.append(user).append(":");
			buffer.append(scheme).append(":");
			buffer.append(port);
		}	
		return buffer.toString();
	}
	public void setScheme(String sch){
		this.scheme=sch;
	}
	public void setUser(String user){
		this.user=user;
	}
	public void setHostName(String host){
		this.host=host;
	}
	public void setFragment(String frag){
		this.fragment=frag;
	}
	public void setPath(String pth){
		this.path=pth;
	}
	public void setQuery(String q){
		this.query=q;
	}
	public void setPort(String p){
		this.port=p;
	}
	public void setPassword(String p){
		this.password=p;
	}
}
