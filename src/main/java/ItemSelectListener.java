/**
 * Receives a callback with the TreeNode that an item selection chose.
 */
public interface ItemSelectListener {

    void onItemSelected(TreeNode item);

}
