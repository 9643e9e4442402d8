/*
 * Turns the reward XML, streamed through SAX, into a list of FlurryReward objects. Four boolean
 * flags record which of the four known elements are open. Text inside installTimestamp or
 * referralTimestamp is read as a long only while incentivizedInstalls and incentivizedInstall are
 * both open. Each incentivizedInstall start creates a reward and its end appends it. startDocument
 * resets the list, so results exist only after a parse.
 */
package com.telvinix.flurry;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RewardParser extends DefaultHandler{
	private FlurryReward CurrentParsingReward;
	private List<FlurryReward> RewardContainer;
	
	private final String incentivizedInstalls = "incentivizedInstalls";
	private final String incentivizedInstall = "incentivizedInstall";
	private final String installTimestamp = "installTimestamp";
	private final String referralTimestamp = "referralTimestamp";
	
	private boolean isincentivizedInstalls = false;
	private boolean isincentivizedInstall = false;
	private boolean isinstallTimestamp = false;
	private boolean isreferralTimestamp = false;
	
	public RewardParser(){
		super();
	}
	
	@Override
	public void startDocument() throws SAXException {
		RewardContainer=new ArrayList<FlurryReward>();
		CurrentParsingReward=null;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Compares localName, which Connector's namespace-aware parser fills.
		if(localName.equals(incentivizedInstalls))
		{
			isincentivizedInstalls=true;
		}
		if(localName.equals(incentivizedInstall))
		{
			isincentivizedInstall=true;
			// A second start before the end replaces the reward in progress.
			CurrentParsingReward = new FlurryReward();
		}
		if(localName.equals(installTimestamp))
		{
			isinstallTimestamp=true;
		}			
		if(localName.equals(referralTimestamp))
		{
			isreferralTimestamp=true;
		}			
	}

	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		super.characters(ch, start, length);
		// For
		// <incentivizedInstalls><incentivizedInstall><installTimestamp>1500</installTimestamp>,
		// installTime becomes 1500; text outside the wrappers is ignored. Non-numeric text,
		// whitespace included, throws NumberFormatException, and the parse stops.
		if(isincentivizedInstalls&&isincentivizedInstall)
		{
			if(isinstallTimestamp)
			{
				CurrentParsingReward.setInstallTime(Long.parseLong(new String(ch, start, length)));
			}
			else if(isreferralTimestamp)
			{
				CurrentParsingReward.setReferalTime(Long.parseLong(new String(ch, start, length)));
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException {
		super.endElement(uri, localName, qName);
		if(localName.equals(incentivizedInstalls))
		{
			isincentivizedInstalls=false;
		}
		if(localName.equals(incentivizedInstall))
		{
			isincentivizedInstall=false;
			// Appended even with no timestamp seen, leaving both values at 0.
			RewardContainer.add(CurrentParsingReward);
			CurrentParsingReward=null;
		}
		if(localName.equals(installTimestamp))
		{
			isinstallTimestamp=false;
		}			
		if(localName.equals(referralTimestamp))
		{
			isreferralTimestamp=false;
		}			
	}
	/**
	 * Null until a parse has started; afterwards it is the list built by the last parse.
	 */
	public List<FlurryReward> getRewardContainer()
	{
		return RewardContainer;
	}
	
}
