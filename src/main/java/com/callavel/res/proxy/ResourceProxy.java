/*
 * Acts as a proxy servlet: at startup it reads report-server base addresses from an XML file, and
 * each GET or POST is rebuilt into a URL on that server, re-sent as a POST, and the response body
 * is written back. init fills serverUrls, and doPost only reads it. doPost finds the base through
 * the proxyServer parameter, appends the query text after realURL=, checks the result with
 * isSameServer, then calls requestBody.
 */
package com.callavel.res.proxy;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 代理请求：目标服务器地址从初始化参数 proxy 指定的 XML 配置文件中读取（report-server 节点）
 */
public class ResourceProxy extends HttpServlet {

    /**
     * Keys are element names exactly as written in the config file, so a proxyServer value in a
     * different case misses. A repeated element overwrites the earlier one.
     */
    private HashMap<String, String> serverUrls = new HashMap<String, String>();

    @Override
    public void init() throws ServletException {
        String realPath = this.getServletContext().getRealPath("/");
        String proxy = this.getInitParameter("proxy");
        // The proxy init parameter is appended directly to the webapp root path, so it must be a
        // path relative to that root.
        String path = realPath + proxy;
        DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();                //获取一个dom 工厂     
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            Document xmldoc = db.parse(new File(path));                                //将xml 文件转换为Document 对象
            NodeList nodeLst = xmldoc.getElementsByTagName("root");                       //获取root 标签
            // Only direct children of the first root element are scanned; nested elements are
            // ignored.
            NodeList childNodes = nodeLst.item(0).getChildNodes();                         //获取root 的子节点
            for(int j=0;j<childNodes.getLength();j++){                                       //遍历childNodes
                Node node = childNodes.item(j);
                if (node.getNodeType()==Node.ELEMENT_NODE) {
                    String name = node.getNodeName();
                    if (name.equalsIgnoreCase("report-server")){

                    	String value = node.getTextContent();
                    	if(value != null){
                    		// 去掉最后一个 "/" 及其后的部分
                    		value = value.substring(0, value.lastIndexOf("/"));
                    	}
                    	serverUrls.put(name, value);
                    }
                }
            }   
        } catch (ParserConfigurationException e) {
            // Parse failures are only printed; serverUrls then stays empty or partial, and doPost
            // answers 400 when a lookup misses.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * 将查询串中 realURL= 之后的全部内容拼接到 proxyServer 指定的服务器地址后转发，并输出返回内容
     * 
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        String queryString = request.getQueryString();
        // A request with no query string, or an empty one, has no realURL and gets 400.
        if (queryString == null || queryString.isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // Takes everything after the first realURL= (its offset plus 8), including any parameters
        // that follow; e.g. proxyServer=report-server&realURL=/a.jsp&x=1 gives /a.jsp&x=1.
        String realURL = queryString.substring(queryString.indexOf("realURL=") + 1 + "realURL".length());
        String proxyServer = request.getParameter("proxyServer");
        String serverUrl = serverUrls.get(proxyServer);
        if (serverUrl == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        String url = serverUrl+realURL;

        if(url.indexOf('?') < 0){
        	url = url.replaceFirst("&", "?");
        }

        // Rejects a built URL whose scheme or authority differs from the configured base, e.g.
        // when realURL text changes the host part.
        if (!isSameServer(serverUrl, url)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        String returnVal = requestBody(url);
        PrintWriter out = response.getWriter();
        // println adds a line separator after the body, so an upstream failure sends only that
        // separator.
        out.println(returnVal);
        out.flush();
        out.close();
    }

    /**
     * 判断 url 的协议与主机部分是否与 serverUrl 一致
     */
    private static boolean isSameServer(String serverUrl, String url) {
        try {
            // The true flag treats the strings as already escaped; an invalid escape raises
            // URIException, which counts as a mismatch.
            URI server = new URI(serverUrl, true);
            URI target = new URI(url, true);
            String serverScheme = server.getScheme();
            String targetScheme = target.getScheme();
            String serverAuthority = server.getEscapedAuthority();
            String targetAuthority = target.getEscapedAuthority();
            // The authority covers host, port and any user info, compared case-insensitively.
            return serverScheme != null && serverScheme.equalsIgnoreCase(targetScheme)
                    && serverAuthority != null && serverAuthority.equalsIgnoreCase(targetAuthority);
        } catch (URIException e) {
            return false;
        }
    }

    /**
     * 以 POST 方式请求 url，返回响应内容；失败时返回空串
     */
    private String requestBody(String url) {
        String returnVal = "";
        HttpClient httpClient = new HttpClient();
        HttpMethod method = null;
        try {
            // The POST carries no body; parameters travel only in the URL.
            method = new PostMethod(url);
            int statusCode = httpClient.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
                // A non-200 status becomes an exception so the generic catch handles it, and the
                // empty default is returned.
                throw new UnsupportedOperationException("Method failed: "
                        + method.getStatusLine());
            }
            returnVal = method.getResponseBodyAsString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Releases the connection whether the request succeeded or failed.
                method.releaseConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnVal;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public static void main(String[] args) {
    }

}
