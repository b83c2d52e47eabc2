/*
 * Helpers for htmlparser node lists. Each filter method keeps the Tag elements of the given list
 * that meet one condition and drops text and other non-tag nodes. None of the filters descends
 * into children; getChildNodeList moves one level down. pathQueryNodeList parses a slash-separated
 * path with pathParse, then for each segment steps to children and applies the name, attribute and
 * text filters in turn. Two parallel arrays drive the conversion between a fixed set of HTML
 * entities and their characters, in both directions.
 */
package utility.spider;

import java.util.ArrayList;

import org.htmlparser.Tag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class ParserUtility {


	
	/**
	 * Tag names are compared ignoring case, so "DIV" matches "div".
	 */
	public static NodeList filterTagByName(NodeList nl, String tagName) throws ParserException {
		NodeList result = new NodeList();
		for(int i = 0; i < nl.size();i++) {
			if(nl.elementAt(i) instanceof Tag) {
				Tag tagFrag = (Tag)nl.elementAt(i);
				if(!(tagFrag.getTagName().compareToIgnoreCase(tagName)==0))
					continue;
				result.add(tagFrag);
			}
		}
		return result;
	}
	/**
	 * The value must match exactly, case included. A tag that lacks the attribute is skipped.
	 */
	public static NodeList filterTagByAttrAndValue(NodeList nl, String attrName, String attrValue) throws ParserException {
		NodeList result = new NodeList();
		for(int i = 0; i < nl.size();i++) {
			if(nl.elementAt(i) instanceof Tag) {
				Tag tagFrag = (Tag)nl.elementAt(i);
				if(!(tagFrag.getAttribute(attrName) != null&&tagFrag.getAttribute(attrName).compareTo(attrValue) == 0))
					continue;
				result.add(tagFrag);
			}
		}
		return result;
	}
	/**
	 * Keeps any tag that has the attribute, whatever its value.
	 */
	public static NodeList filterTagByAttr(NodeList nl, String attrName) throws ParserException {
		NodeList result = new NodeList();
		for(int i = 0; i < nl.size();i++) {
			if(nl.elementAt(i) instanceof Tag) {
				Tag tagFrag = (Tag)nl.elementAt(i);
				if(!(tagFrag.getAttribute(attrName) != null))
					continue;
				result.add(tagFrag);
			}
		}
		return result;
	}
	
	/**
	 * toHtml includes the tag's own markup, so a match can come from attribute text, unlike
	 * filterTagByPlainTextContent.
	 */
	public static NodeList filterTagByHTMLContent(NodeList nl, String content) throws ParserException {
		NodeList result = new NodeList();
		for(int i = 0; i < nl.size();i++) {
			if(nl.elementAt(i) instanceof Tag) {
				Tag tagFrag = (Tag)nl.elementAt(i);
				if(!tagFrag.toHtml().contains(content))
					continue;
				result.add(tagFrag);
			}
		}
		return result;
	}
	
	public static NodeList filterTagByPlainTextContent(NodeList nl, String content) throws ParserException {
		NodeList result = new NodeList();
		for(int i = 0; i < nl.size();i++) {
			if(nl.elementAt(i) instanceof Tag) {
				Tag tagFrag = (Tag)nl.elementAt(i);
				if(!tagFrag.toPlainTextString().contains(content))
					continue;
				result.add(tagFrag);
			}
		}
		return result;
	}
	
	
	/**
	 * Gathers the children of every node into one list, one level deep and in order. Nodes with no
	 * children add nothing.
	 */
	public static NodeList getChildNodeList(NodeList nl) {
		NodeList result = new NodeList();
		for(int i = 0; i < nl.size();i++) {
			NodeList tmpNL = nl.elementAt(i).getChildren();
			if(tmpNL == null) continue;
			result.add(tmpNL);
		}
		return result;
	}
	
	/**
	 * Describes one path segment; a null field means that condition is not applied.
	 */
	private static class PathNode {
		String pathNodeTag  = null;
		String atrribute = null;
		String value = null;
		String plainText = null;
	}
	
	
	/**
	 * Each '/'-separated segment has the form tag<attr:value>(text). For example,
	 * "div<class:main>(News)" gives tag "div", attribute "class", value "main" and plainText
	 * "News". A '<' needs a later ':' and '>', and a '(' needs a ')', or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private static ArrayList<PathNode> pathParse(String path) {
		
		ArrayList<PathNode> pathnodes = new ArrayList<PathNode>();
		// split the path by '/'
		String[] tempStr = path.split("/");
		// parse each path node
		for(int i = 0; i < tempStr.length; i++) {
			pathnodes.add(new PathNode());
			// parse property
			int indexOfLess = tempStr[i].indexOf('<');
			if(indexOfLess != -1) {	
				int midPos = tempStr[i].indexOf(':');
				int endPos = tempStr[i].indexOf('>');
				pathnodes.get(i).atrribute = tempStr[i].substring(indexOfLess+1, midPos);
				pathnodes.get(i).value = tempStr[i].substring(midPos+1, endPos);
				// The <...> part is cut out before '(' is searched for, so a parenthesis inside an
				// attribute value is not read as a text condition.
				tempStr[i] = tempStr[i].substring(0, indexOfLess) + tempStr[i].substring(endPos+1, tempStr[i].length());
			}
			// parse plain Text
			int indexOfBracet = tempStr[i].indexOf('(');
			if(indexOfBracet != -1) {
				int endPos = tempStr[i].indexOf(')');
				pathnodes.get(i).plainText = tempStr[i].substring(indexOfBracet+1, endPos);
				tempStr[i] = tempStr[i].substring(0, indexOfBracet)+tempStr[i].substring(endPos+1, tempStr[i].length());
			}
			// parse tag
			pathnodes.get(i).pathNodeTag = tempStr[i];
		}
		return pathnodes;
	}
	
	// retrieve child identified by path
	public static NodeList pathQueryNodeList(NodeList list,String path) throws ParserException {

		ArrayList<PathNode> pathnodes = pathParse(path);
		int num = pathnodes.size();
		
		// set attribute condition: 1 if attr != null, 2 if value != null
		// flag == 1: only set attr, flag == 3: set attr and value
		int flag = 0;
		// The first segment filters the given list itself; every later segment moves to the
		// children first. For example, "html/body" on parseHTML output keeps the html tags, then
		// the body tags among their children.
		int afterFirstSegment = 0;
		NodeList temp = list;
		for(int i = 0; i < num; i++) {
			if(afterFirstSegment == 1) { 
				temp = getChildNodeList(temp);
			}
			afterFirstSegment = 1;
			temp = ParserUtility.filterTagByName(temp, pathnodes.get(i).pathNodeTag);
			if(pathnodes.get(i).atrribute != null) {
				flag++;
			}
			if(pathnodes.get(i).value != null) {
				flag +=2;
			}
			// the case that the pathNode has only "attrName" set
			if(flag == 1)
				temp = ParserUtility.filterTagByAttr(temp, pathnodes.get(i).atrribute);
			// the case that the pathNode has "attrName" and "attrcontent" set
			if(flag == 3) {
				temp = ParserUtility.filterTagByAttrAndValue(temp, pathnodes.get(i).atrribute, pathnodes.get(i).value);
			}
			// The flag is reset so that one segment's conditions do not carry over to the next.
			flag = 0;
			if(pathnodes.get(i).plainText != null) {
				temp = ParserUtility.filterTagByPlainTextContent(temp, pathnodes.get(i).plainText);
			}
		}			
		// get the result
		return temp;
	}
	
	/**
	 * The two arrays are paired by index. nbsp, ensp and emsp all decode to a plain space.
	 */
	private static final String[] CHARACTER_ENTITIES = new String[] {
		"&amp;","&nbsp;","&ensp;","&emsp;","&lt;","&gt;","&quot;","&copy;","&reg;","&times;",
		"&divide;","&ndash;","&mdash;","&lsquo;","&rsquo;","&ldquo;","&rdquo;"
	};
	
	private static final String[] CHARACTER_ENTITIES_VALUE = new String[] {
		"&"," "," "," ","<" ,">" ,"\"", "\u00a9" ,"\u00ae" ,"\u00d7","\u00f7","\u2013" ,"\u2014" ,"\u2018","\u2019","\u201c","\u201d"
	};
	
	public static String convertFromCharacterEntities(String originalHTMLContent) {
		
		if(originalHTMLContent == null) return null;
		
		String result = originalHTMLContent;
		
		// "&amp;" is decoded last, so "&amp;lt;" ends up as "&lt;".
		for(int i = CHARACTER_ENTITIES.length - 1; i >= 0; i--) {
			if(result.contains(CHARACTER_ENTITIES[i])) 
				result = result.replace(CHARACTER_ENTITIES[i], CHARACTER_ENTITIES_VALUE[i]);
		}
		
		return result;
	}
	
	/**
	 * '&' is encoded first, so ampersands added by later entities are not escaped again: "a<b"
	 * becomes "a&lt;b". Every space becomes "&nbsp;", so the ensp and emsp entries are never
	 * produced.
	 */
	public static String convertToCharacterEntities(String originalContent) {
		
		if(originalContent == null) return null;
		
		String result = originalContent;
		
		for(int i = 0; i < CHARACTER_ENTITIES_VALUE.length; i++) {
			if(result.contains(CHARACTER_ENTITIES_VALUE[i])) 
				result = result.replace(CHARACTER_ENTITIES_VALUE[i], CHARACTER_ENTITIES[i]);
		}
		
		return result;
	}

}
