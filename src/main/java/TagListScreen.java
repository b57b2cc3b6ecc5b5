/*
 * Shows the tags of one stored item as a list and lets the user add, rename or remove tags, or
 * merge in recent ones, through a menu. The constructor loads the item's comma-separated tags and
 * builds the menu. Menu choices open text boxes, a chooser or a confirm form, which report back
 * through onSubmit with a type code (0 add, 1 edit, 2 merge) or through onResult. OK joins every
 * listed tag with commas and hands the string to the result listener, or shows it in a details
 * screen when there is none. Added and renamed tags are also pushed to the front of a recent-tags
 * string kept in the store.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class TagListScreen extends ItemListCanvas implements CommandListener, ItemSelectListener, ResultListener, TextSubmitListener  {
	private SyncService tagStore;
	private final Command okCommand=new Command(SnapMIDlet.resources.getString("ok"),Command.OK,1);
	private final Command moreCommand=new Command(SnapMIDlet.resources.getString("more"),Command.CANCEL,1);
	private MenuScreen menuHolder=null;
	private TreeNode mainMenu=null;
	private TreeNode recentMenuItem=null;
	private TreeNode editMenuItem=null;
	private TreeNode removeMenuItem=null;
	private SnapMIDlet midlet;
	private long itemId=0;
	/**
	 * When null, OK shows the tags in a details screen and cancel goes back instead of replying to
	 * a listener.
	 */
	TextSubmitListener resultListener=null;
	public TagListScreen(SnapMIDlet midlet, SyncService tagStore, String title, TextSubmitListener resultListener,long itemId){
		super(title, 6,false, false);	
		this.midlet=midlet;
		this.tagStore=tagStore;
		this.resultListener=resultListener;
		this.itemId=itemId;
		emptyText=SnapMIDlet.resources.getString("notags");
		// Tags are loaded before the menu is built because the edit and remove entries below are
		// added only when the list has items.
		loadTags();		
		menuHolder=new MenuScreen(midlet.getDisplay());
		mainMenu=new TreeNode(this, SnapMIDlet.resources.getString("mainm"),null,null,null);
		// onItemSelected matches menu nodes by their label text, not by the numeric id, so each
		// label must differ.
		mainMenu.appendChild(new TreeNode(1, null,SnapMIDlet.resources.getString("addnt"), null, null,this));
		recentMenuItem=new TreeNode(2, null,SnapMIDlet.resources.getString("addr"), null, null,this);	
		editMenuItem=new TreeNode(3, null,SnapMIDlet.resources.getString("edit"), null, null,this);	
		removeMenuItem=new TreeNode(4, null,SnapMIDlet.resources.getString("remove"), null, null,this);		
		addCommand(okCommand);
		if (this.getCount()!=0){
			mainMenu.appendChild(editMenuItem);				
			mainMenu.appendChild(removeMenuItem);
		}
		mainMenu.appendChild(new TreeNode(5, null,SnapMIDlet.resources.getString("cancel"), null, null,this));
		mainMenu.appendChild(new TreeNode(6, null,SnapMIDlet.resources.getString("about"), null, null,this));				
		mainMenu.appendChild(new TreeNode(7, null,SnapMIDlet.resources.getString("help"), null, null,this));
		mainMenu.appendChild(new TreeNode(8, null,SnapMIDlet.resources.getString("exit"), null, null,this));

		addCommand(moreCommand);
		setCommandListener(this);
		repaint();		
	}
	public void commandAction(Command c, Displayable d){
		if (c==okCommand){
			// Joins every item, checked or not, e.g. items a and b give "a,b".
			StringBuffer buffer=new StringBuffer();
			for (int i=0; i<this.getCount(); i++){
				if (i>0){
					buffer.append(",");
				}
				buffer.append(this.getItemValue(i));
			}
			if (resultListener==null){
				midlet.showDetails(new DetailsData("","",buffer.toString(),""));
			}else{
				resultListener.onSubmit(buffer.toString(),0);
			}
		}else if (c==moreCommand){
			// The optional entries are removed and re-added on each opening, so the menu reflects
			// the current item count and whether recent tags exist, without duplicates.
			mainMenu.removeChild(recentMenuItem);			
			mainMenu.removeChild(editMenuItem);
			mainMenu.removeChild(removeMenuItem);
			if (this.getCount()>0){
				mainMenu.addChild(editMenuItem);								
				mainMenu.addChild(removeMenuItem);
			}
			if (ChoiceListScreen.hasTags(tagStore)){
				mainMenu.addChild(recentMenuItem);				
			}
			menuHolder.showMenu(mainMenu);
		}else if (c==List.SELECT_COMMAND){
			this.toggleChecked(this.getFocusedIndex());
			repaint();
		}
	}
	public void loadTags(){
		PhotoMetadata md=null;
		// An itemId of -1 means no stored item, so the list starts empty; otherwise the stored
		// tags are added without a duplicate check.
		if (itemId!=-1){
			md=new PhotoMetadata(tagStore.findEntry(113L,itemId));
			String tags=md.getTags();
			addTags(tags,false);
		}else{
			this.setEmpty(true);
		}
		
	}
	private final boolean hasTag(String s){
		int cnt=this.getCount();
		for (int i=0; i<cnt; i++){
			if (this.getItemValue(i).equals(s)){
				return true;
			}
		}
		return false;	
	}
	/**
	 * The code passed to each text box or chooser (0 add, 1 edit, 2 recent) comes back as the type
	 * in onSubmit; the confirm form answers through onResult.
	 */
	public void onItemSelected(TreeNode node){
		if (node.getLabel().equals(SnapMIDlet.resources.getString("addnt"))){
			TitledTextBox box=new TitledTextBox(SnapMIDlet.resources.getString("addnttitle"),"",midlet,this, 0);
			midlet.show(box);
		}else if (node.getLabel().equals(SnapMIDlet.resources.getString("edit"))){
			TitledTextBox box=new TitledTextBox(SnapMIDlet.resources.getString("edittagtitle"),getItemValue(this.getFocusedIndex()),midlet,this, 1);
			midlet.show(box);	
		}else if (node.getLabel().equals(SnapMIDlet.resources.getString("remove"))){
			ConfirmForm confirm=new ConfirmForm(midlet);
			confirm.configure(null,this,"",SnapMIDlet.resources.getString("tagremovewarn")+getItemValue(this.getFocusedIndex())+"?" ,null,null,true);
			midlet.show(confirm);			
		}else if (node.getLabel().equals(SnapMIDlet.resources.getString("addr"))){
			ChoiceListScreen chooser=new ChoiceListScreen(midlet,tagStore,SnapMIDlet.resources.getString("addrtitle"),this, 2);
			midlet.show(chooser);
		}else if (node.getLabel().equals(SnapMIDlet.resources.getString("help"))){
			midlet.showHelp(false,this);
		}else if (node.getLabel().equals(SnapMIDlet.resources.getString("about"))){
			SnapMIDlet.showAbout(this);
		}else if (node.getLabel().equals(SnapMIDlet.resources.getString("cancel"))){
			if (resultListener==null){
				midlet.back();
			}else{
				resultListener.onSubmit("",0);
			}
		}else if (node.getLabel().equals(SnapMIDlet.resources.getString("exit"))){
			midlet.quit(false);
		}
	}
	/**
	 * Splits on commas: "a,,b" yields a, an empty tag and b, while a trailing comma adds nothing.
	 * With checkDups, tags already listed are skipped. Afterwards the last item is selected, or
	 * the list is marked empty.
	 */
	private void addTags(String s, boolean checkDups){
		int start=0;
		int nxt=0;
		ListItem item=null;
		while (start<s.length()){
			nxt=s.indexOf(',',start);
			if (nxt==-1){
				nxt=s.length();
			}
			String tag;
			if (!checkDups){
				item=new ListItem(s.substring(start,nxt),null,null);
				item.setStripExtension(false);
				this.addItem(item);
			}else{
				tag=s.substring(start,nxt);
				if (!hasTag(tag)){
					item=new ListItem(tag,null,null);
					item.setStripExtension(false);				
					this.addItem(item);	
				}
			}
			start=nxt+1;
		}
		if (this.getCount()==0){
			setEmpty(true);
		}else{
			setSelectedIndex(this.getCount()-1);
		}
	}
	public void addTagList(String s){
		addTags(s,false);
	}
	/**
	 * Type 0 appends a non-empty tag, type 1 renames the focused tag or removes it when the text
	 * is empty, and type 2 merges a comma list; only an add or an actual rename updates the recent
	 * tags.
	 */
	public void onSubmit(String s, int type){
		boolean modified=false;
		ListItem item=null;
		if (type==0){
			if (s.length()!=0){
				modified=true;
				item=new ListItem(s,null,null);
				item.setStripExtension(false);
				this.addItem(item);
				setSelectedIndex(this.getCount()-1);
			}
		}else if (type==1){
			if (s.length()!=0){
				if (!this.getItemValue(this.getFocusedIndex()).equals(s)){
					this.setItemLabel(this.getFocusedIndex(),s);
					modified=true;
				}
			}else{
				this.removeItem(this.getFocusedIndex());
			}
		}else if (type==2){
			if (s.length()!=0){
				addTags(s,true);
			}
		}
		if (modified){
			// put the new tag in front of the stored recent tags, keeping at most nine older ones
			try{
				String tags=tagStore.getStringValue(3);
				int limit=9;
				int nxt=0;
				int start=0;
				int cnt=0;
				StringBuffer buffer=new StringBuffer();
				buffer.append(s);
				if (tags.length()!=0){
					buffer.append(",");
				}
				while (start<tags.length()){
					// nxt points just past the comma, so each old tag is copied with its
					// separator; e.g. stored "x,y" and new "n" give "n,x,y".
					nxt=tags.indexOf(',',start)+1;
					if (nxt==0){
						nxt=tags.length();
					}
					buffer.append(tags.substring(start,nxt));
					start=nxt;
					cnt++;
					if (cnt==limit){
						break;
					}
				}
				tagStore.putStringKey(3,buffer.toString());
			}catch (Exception ex){
				return;
			}
		}
		midlet.show(this);
	}
	/**
	 * A confirmed removal reuses the edit path with empty text, which deletes the focused item.
	 */
	public void onResult(boolean result, Object v1){
		if (result){
			onSubmit("",1);
		}
		midlet.show(this);		
	}
}
