/*
 * Builds a tree in which each node keeps its children in insertion order and, when they are named
 * DataNodes, also in a table keyed by name. A node made by parse with lazy set carries only a
 * path. resolve walks such link nodes, asks ResourceLoader for each linked tree the first time it
 * is reached, and caches the result in link. Leaf data sits in the public tag, values and imageRef
 * fields, which callers read directly.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.cache.store.ResourceLoader;

// Tree node holding named children, lazy links, numeric values and an image reference.
public final class DataNode
{
	public String tag;
	public int[] values;
	public ImageRef imageRef;
	private String name;
	private DataNode link;
	private boolean linked;
	private String linkPath;
	private Vector children = new Vector();
	private Hashtable childrenByName = new Hashtable();
	
	/**
	 * With lazy true the node gets no name and is marked linked, so its content is reached only
	 * through resolve; otherwise the path becomes the node's name and the node holds no link.
	 */
	public static DataNode parse(String path, boolean lazy)
	{
		if (lazy)
		{
			DataNode node = new DataNode();
			node.setLinkPath(path);
			return node;
		}
		return new DataNode(path);
	}
	
	private DataNode() {}
	
	private DataNode(String name)
	{
		this.name = name;
		this.linkPath = null;
		this.link = null;
		this.linked = false;
	}
	
	public final void setLinkPath(String path)
	{
		this.linkPath = path;
		this.link = null;
		this.linked = true;
	}
	
	public final String getName()
	{
		return this.name;
	}
	
	public final DataNode getChild(String name)
	{
		return (DataNode)this.childrenByName.get(name);
	}
	
	/**
	 * Only DataNode children with a non-null name enter the lookup table. A later child with the
	 * same name replaces the earlier one there, while both stay in the ordered list used by
	 * getChildAt and childCount.
	 */
	public final void addChild( Object child )
	{
		DataNode node;
		if( child instanceof DataNode && (node = (DataNode)child).name != null )
		{
			this.childrenByName.put( node.name, node );
		}
		this.children.addElement( child );
	}
	
	public final DataNode getChildAt(int id)
	{
		return (DataNode)children.elementAt( id );
	}
	
	public final int childCount()
	{
		return this.children.size();
	}
	
	public final String toString()
	{
		String result = new StringBuffer("Data[").append(this.name).append("]\n{").toString();
		for ( int i = 0; i < this.children.size(); i++)
		{
			result = new StringBuffer(String.valueOf(result)).append("\n\t").append(((DataNode)this.children.elementAt(i)).toString()).toString();
		}
		result = new StringBuffer(String.valueOf(result)).append("}\n").toString();
		return result;
	}
   
	// Follows the chain of links, loading each linked tree on first access.
	public final DataNode resolve()
	{
		DataNode current;
		for (current = this; current.linked; current = current.link)
		{
			if (current.link == null) current.link = ResourceLoader.instance.getResource(current.linkPath);
		}
		return current;
	}
	   
	public final Image getImage()
	{
		return this.imageRef != null ? this.imageRef.getImage() : null;
	}
}
