/*
 * Parses an XML stream of epg-addr entries into ServerInfo records, then lets callers walk the
 * list with a shared cursor, m_nNowPos. Each epg-addr gives a name attribute, and its first-epg
 * and reserve-epg children give the primary and backup domain attributes. The constructor does all
 * the parsing. The navigation methods afterwards only read the list and move the cursor, which
 * starts at -1, before the first item.
 */
package com.selsatix.settings.dummy;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.fenmevo.tv.R;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ServerList
{
    /**
     * Reads the stream in one pass and closes it after END_DOCUMENT. Any exception is caught and
     * logged, so the object is still built and keeps the entries completed before the failure.
     */
    public ServerList(InputStream inStream)
    {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inStream, "UTF-8");
            int eventType = parser.getEventType();
            ServerInfo svrTemp = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // A fresh list replaces the one from the field initializer when parsing
                        // begins.
                        listServers = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        String strName = parser.getName();
                        // Opening an epg-addr starts a new record; a missing name attribute stores
                        // null, as getAttributeValue returns null.
                        if (strName.equalsIgnoreCase("epg-addr")) {
                            svrTemp = new ServerInfo();
                            svrTemp.setName(parser.getAttributeValue(null, "name"));
                        } else if (svrTemp != null) {
                            // Domain tags count only while an epg-addr is open; before one or
                            // after it closes, svrTemp is null and they are skipped. A repeated
                            // tag overwrites the earlier domain.
                            if (strName.equalsIgnoreCase("first-epg")) {
                                svrTemp.setFirstEPG(parser.getAttributeValue(null, "domain"));
                            } else if (strName.equalsIgnoreCase("reserve-epg")) {
                                svrTemp.setSecondEPG(parser.getAttributeValue(null, "domain"));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String strItem = parser.getName();
                        // A record joins the list only when its epg-addr closes, so <epg-addr
                        // name="A"><first-epg domain="x"/><reserve-epg domain="y"/></epg-addr>
                        // adds one entry A/x/y.
                        if (strItem.equalsIgnoreCase("epg-addr") && svrTemp != null) {
                            addItem(svrTemp);
                            svrTemp = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
            inStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("JumpTV", "praser xml catch e");
        }
    }

    public static class ServerInfo
    {
        public ServerInfo()
        {
            strFirstEPG = strSecondEPG = strServerName = "";
        }
        public ServerInfo(String strName, String strFirst, String strSecond)
        {
            strServerName = strName;
            strFirstEPG = strFirst;
            strSecondEPG = strSecond;
        }
        public void setName(String str){ strServerName = str; }
        public void setFirstEPG(String str){ strFirstEPG = str; }
        public void setSecondEPG(String str){ strSecondEPG = str; }

        /**
         * True when any of the three fields is an empty string, so an entry lacking either domain
         * counts as empty.
         */
        public boolean isEmpty(){ return strServerName.isEmpty() || strFirstEPG.isEmpty() || strSecondEPG.isEmpty(); }
        public ArrayList<String> getListSvrInfo(Context ct)
        {
            ArrayList<String> list = new ArrayList<String>();
            String strTemp = ct.getString(R.string.server_svr_name);
            strTemp = strTemp + this.strServerName;
            list.add(strTemp);
            strTemp = ct.getString(R.string.server_svr_first);
            strTemp = strTemp + strFirstEPG;
            list.add(strTemp);
            strTemp = ct.getString(R.string.server_svr_second);
            strTemp = strTemp + strSecondEPG;
            list.add(strTemp);
            return list;
        }
        /**
         * Same three label-plus-value lines as getListSvrInfo, joined into one string with CRLF
         * after every line, the last included.
         */
        public String getStringSvrInfo(Context ct)
        {
            String strTotal = "";
            String strTemp = ct.getString(R.string.server_svr_name);
            strTemp = strTemp + this.strServerName;
            strTotal += strTemp; strTotal += "\r\n";
            strTemp = ct.getString(R.string.server_svr_first);
            strTemp = strTemp + strFirstEPG;
            strTotal += strTemp; strTotal += "\r\n";
            strTemp = ct.getString(R.string.server_svr_second);
            strTemp = strTemp + strSecondEPG;
            strTotal += strTemp; strTotal += "\r\n";
            return strTotal;
        }
        public String strServerName;
        public String strFirstEPG;
        public String strSecondEPG;
    }

    protected ArrayList<ServerInfo> listServers = new ArrayList<>();
    /**
     * Cursor shared by the navigation methods; -1 means before the first item, and setPos may
     * place it anywhere.
     */
    protected int   m_nNowPos = -1;
    protected void addItem(ServerInfo si)
    {
        listServers.add(si);
    }

    public int getPos(){ return m_nNowPos; }
    public void setPos(int n){ m_nNowPos = n; }
    public ServerInfo getFirstItem()
    {
        m_nNowPos = 0;
        return listServers.isEmpty() ? null : listServers.get(m_nNowPos);
    }
    /**
     * Steps back only while the cursor is above 0; otherwise it returns null and leaves the cursor
     * as is.
     */
    public ServerInfo getPreItem()
    {
        ServerInfo svrRet = null;
        if(m_nNowPos > 0)
        {
            m_nNowPos--;
            if(m_nNowPos < listServers.size())
                svrRet = listServers.get(m_nNowPos);
        }
        return svrRet;
    }
    /**
     * With three items and the cursor at -1, calls return items 0, 1, 2 and then null, with the
     * cursor stopping at 2. On an empty list size()-1 is -1, so it returns null at once.
     */
    public ServerInfo getNextItem()
    {
        // Any negative cursor becomes -1, so the next call yields the first item.
        if(m_nNowPos < 0)
            m_nNowPos = -1;
        if(m_nNowPos >= listServers.size()-1)
            return null;
        m_nNowPos++;
        return listServers.get(m_nNowPos);
    }
    public int size(){ return listServers.size(); }
    public ServerInfo getItem(int nPos)
    {
        ServerInfo svrRet = null;
        if(nPos >= 0 && nPos< listServers.size())
            svrRet = listServers.get(nPos);
        return svrRet;
    }
}
