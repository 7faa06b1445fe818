/*
 * A SAX handler that builds a list of TcpResource objects from a resource-list document. Opening a
 * tcpResources or Resources element starts a fresh list. Each tcpResource or Resource element
 * creates the current object, named from its name attribute. Text inside child elements is
 * accumulated and stored into the matching field. Closing the resource element appends the object
 * to the list. groupPacketOption is kept separately as an int that the caller reads with
 * getPacketOption after parsing.
 */
package lanrira.sdk;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 资源列表XML的解析器
 * 
 */
public class XMLContentHandler extends DefaultHandler {
	public class TcpResource {
		private String name = "";
		private String resType = "";
		private String serverURL = "";
		private String serverPath = "";
		private String serverIP = "";
		private String serverPort = "";
		private String proxyIP = "";
		private String proxyPort = "";
		private String protocol = "";
		private String service = "";
		private String serverMask = "";
		private String progPath = "";
		private String progParam = "";
		private String description = "";
		private String expression = "";

		@Override
		public String toString() 
		{
			if (null == serverURL || "".equals(serverURL)) {
				return name + " [" + serverIP + ':' + serverPort + ']';
			}
			else {
				return name + " [" + serverURL + ':' + serverPort + ']';
			}
		}

		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		public String getResType() {
			return resType;
		}

		public void setResType(String resType) {
			this.resType = resType;
		}		
		
		public String getServerIP() {
			return serverIP;
		}

		public void setServerIP(String serverIP) {
			this.serverIP = serverIP;
		}
		public String getServerURL() {
			return serverURL;
		}
		public void setServerURL(String serverURL) {
			this.serverURL = serverURL;
		}
		public String getServerPath() {
			return serverPath;
		}
		public void setServerPath(String serverPath) {
			this.serverPath = serverPath;
		}		
		public String getServerPort() {
			return serverPort;
		}
		public void setServerPort(String serverPort) {
			this.serverPort = serverPort;
		}

		public String getExpression()
		{
			return expression;
		}
		
		public void setExpression(String expressions)
		{
			expression = expressions;
		}
		
		public String getProxyIP() {
			return proxyIP;
		}

		public void setProxyIP(String proxyIP) {
			this.proxyIP = proxyIP;
		}

		public String getProxyPort() {
			return proxyPort;
		}

		public void setProxyPort(String proxyPort) {
			this.proxyPort = proxyPort;
		}

		public String getProtocol() {
			return protocol;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public String getService() {
			return service;
		}

		public void setService(String service) {
			this.service = service;
		}

		public String getMask() {
			return serverMask;
		}

		public void setMask(String mask) {
			this.serverMask = mask;
		}

		public String getProgPath() {
			return progPath;
		}

		public void setProgPath(String progpath) {
			this.progPath = progpath;
		}
		
		public String getProgParam() {
			return progParam;
		}

		public void setProgParam(String progParam) {
			this.progParam = progParam;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}

	/**
	 * Created only when a list element opens, so a resource element closing before that has no
	 * list to join.
	 */
	private List<TcpResource> TcpResources = null;// java的列表resource
	private TcpResource currentTcpResource;
	private String tagName = null;
	private String tagText = "";	// 元素的文本可能分几次characters()送来
	/**
	 * Holds the last groupPacketOption value; clear does not reset it.
	 */
	private int packetOption = 0;

	/**
	 * 地址列表，用户存放资源列表-->resource(地址)
	 * 
	 * @return 如果只是单个地址，也返回列表，包含一个地址
	 */
	public List<TcpResource> getTcpResources() 
	{
		return this.TcpResources;
	}
	
	/**
	 * Empties the current list in place before dropping it, so a list obtained earlier from
	 * getTcpResources is emptied as well.
	 */
	public void clear() 
	{
		if (this.TcpResources != null)
		{
			this.TcpResources.clear();
		}
		
		this.TcpResources = null;
		this.currentTcpResource = null;
		this.tagName = null;
	}

	public int getPacketOption() {
		return this.packetOption;
	}

	// 找到对应的标签<tcpresource>后创建一个对象，并用xml的属性赋值此对象
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException 
	{
		// Matching uses localName, which SAX fills only when the parser is namespace-aware.
		if ("tcpResource".equals(localName) || "Resource".equals(localName)) 	//resource的属性
		{
			currentTcpResource = new TcpResource();
			currentTcpResource.setName(atts.getValue("name"));
		}
		else if ("tcpResources".equals(localName)||"Resources".equals(localName)) 	//资源列表开始
		{
			clear();
			this.TcpResources = new ArrayList<TcpResource>();
		}
		
		// Every element, including list and resource elements, becomes tagName with its text
		// starting empty.
		tagName = localName;
		tagText = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)// 赋值对象的属性
	throws SAXException {
		if (tagName != null) 
		{
			tagText += new String(ch, start, length);
			String data = tagText;
			
			// Field tags assume a resource element is open, since currentTcpResource is null
			// outside one.
			if ("serverURL".equals(tagName)) 
			{
				this.currentTcpResource.setServerURL(data);
			} 
			else if ("serverPath".equals(tagName)) 
			{
				this.currentTcpResource.setServerPath(data);
			}
			else if ("serverIP".equals(tagName)) 
			{
				this.currentTcpResource.setServerIP(data);
			}
			else if ("serverPort".equals(tagName)) 
			{
				this.currentTcpResource.setServerPort(data);
			}
			else if ("proxyIP".equals(tagName)) 
			{
				this.currentTcpResource.setProxyIP(data);
			}
			else if ("proxyPort".equals(tagName))
			{
				this.currentTcpResource.setProxyPort(data);
			} 
			else if ("protocol".equals(tagName)) 
			{
				this.currentTcpResource.setProtocol(data);
			} 
			else if ("service".equals(tagName)) 
			{
				this.currentTcpResource.setService(data);
			}
			else if ("resType".equals(tagName)) 
			{
				this.currentTcpResource.setResType(data);
			}
			else if ("serverExpression".equals(tagName)) 
			{
				this.currentTcpResource.setExpression(data);
			}
			else if ("serverMask".equals(tagName)) 
			{
				this.currentTcpResource.setMask(data);
			} 
			else if ("progPath".equals(tagName)) 
			{
				this.currentTcpResource.setProgPath(data);
			}
			else if ("progParam".equals(tagName)) 
			{
				this.currentTcpResource.setProgParam(data);
			}
			else if ("description".equals(tagName)) 
			{
				this.currentTcpResource.setDescription(data);
			} 
			else if ("groupPacketOption".equals(tagName)) 
			{
				// Written to packetOption rather than to the resource, so this tag does not need
				// an open resource.
				this.packetOption = Integer.parseInt(data);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)//resource节点结束时，把赋过值的本节点加入列表
			throws SAXException {
		// Adds the filled resource to the list and drops the reference until the next resource
		// opens.
		if (localName.equals("tcpResource") || localName.equals("Resource")) {
			this.TcpResources.add(this.currentTcpResource);
			this.currentTcpResource = null;
		}
		// Resetting tagName makes characters ignore text between elements, such as whitespace
		// after a closing tag.
		this.tagName = null;
	}

}
