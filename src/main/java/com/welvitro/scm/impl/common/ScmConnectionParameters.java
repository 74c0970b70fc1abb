/*
 * Holds up to five optional string settings, A through E, marked for conversion and serializable
 * over GWT RPC. fromList fills the fields by position, and asList turns them back into a list with
 * trailing null or empty values dropped. equals, hashCode and compareTo all read the values
 * through the interface getters, so an instance can be matched or ordered against any
 * IScmConnectionParameters implementation.
 */
package com.welvitro.scm.impl.common;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.scm.IScmConnectionParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of <code>IScmConnectionParameters</code>
 */
@Convertible
public class ScmConnectionParameters implements IScmConnectionParameters, Comparable<IScmConnectionParameters>, IsSerializable
{
	/**
	 * Any of the five fields may be null; the constructors and fromList leave every value not
	 * supplied as null.
	 */
	@Convert private String configA;
	@Convert private String configB;
	@Convert private String configC;
	@Convert private String configD;
	@Convert private String configE;
	
	public static ScmConnectionParameters fromList( List<String> params )
	{
		// An empty or null list gives null, not an object with all fields null.
		if( params == null || params.isEmpty() ) {
			return null;
		}
		ScmConnectionParameters result = new ScmConnectionParameters();
		// last is a 1-based position, and each field is set only when the list reaches it. A
		// 3-element list sets A, B and C and leaves D and E null, and entries past the fifth are
		// ignored.
		int last = 1;
		if( params.size() >= last )
			result.setConfigA( params.get( last - 1 ) );
		++last;
		if( params.size() >= last )
			result.setConfigB( params.get( last - 1 ) );
		++last;
		if( params.size() >= last )
			result.setConfigC( params.get( last - 1 ) );
		++last;
		if( params.size() >= last )
			result.setConfigD( params.get( last - 1 ) );
		++last;
		if( params.size() >= last )
			result.setConfigE( params.get( last - 1 ) );
		return result;
	}
	
	/**
	 * Constructor.
	 */
	public ScmConnectionParameters(String configA, String configB, String configC, String configD, String configE)
	{
		this.configA = configA;
		this.configB = configB;
		this.configC = configC;
		this.configD = configD;
		this.configE = configE;
	}
	
	public ScmConnectionParameters(String configA, String configB, String configC, String configD)
	{
		this(configA, configB, configC, configD, null);
	}
	
	public ScmConnectionParameters(String configA, String configB, String configC)
	{
		this(configA, configB, configC, null);
	}
	
	public ScmConnectionParameters(String configA, String configB)
	{
		this(configA, configB, null);
	}
	
	public ScmConnectionParameters(String configA)
	{
		this(configA, null);
	}
	
	public ScmConnectionParameters()
	{
		// All five fields start null; fromList begins from this state and fills the fields through
		// the setters.
		this((String)null);
	}
	
	/**
	 * Reads each getter of the source once; a null argument throws NullPointerException.
	 */
	public static ScmConnectionParameters copy(IScmConnectionParameters parameters)
	{
		return new ScmConnectionParameters(
				parameters.getConfigA(),
				parameters.getConfigB(),
				parameters.getConfigC(),
				parameters.getConfigD(),
				parameters.getConfigE());
	}
	
	@Override
	public String getConfigA()
	{
		return configA;
	}
	
	public void setConfigA(String configA)
	{
		this.configA = configA;
	}
	
	@Override
	public String getConfigB()
	{
		return configB;
	}
	
	public void setConfigB(String configB)
	{
		this.configB = configB;
	}
	
	@Override
	public String getConfigC()
	{
		return configC;
	}
	
	public void setConfigC(String configC)
	{
		this.configC = configC;
	}
	
	@Override
	public String getConfigD()
	{
		return configD;
	}
	
	public void setConfigD(String configD)
	{
		this.configD = configD;
	}
	
	@Override
	public String getConfigE()
	{
		return configE;
	}
	
	public void setConfigE(String configE)
	{
		this.configE = configE;
	}

	@Override
	public List<String> asList()
	{
		// Walks from E back to A, inserting at the front, so trailing null or empty values are
		// dropped while gaps before the last non-empty value are kept. For example, A="x", B=null,
		// C="y", D and E null gives [x, null, y]. All-empty fields give an empty list, which
		// fromList turns into null.
		List<String> result = new ArrayList<String>(5);
		if (!Strings.isNullOrEmpty(configE)) {
			result.add(configE);
		}
		addToList(configD, result);
		addToList(configC, result);
		addToList(configB, result);
		addToList(configA, result);
		return result;
	}
	
	private void addToList(String config, List<String> list) {
		// Once the list holds a value, every earlier field is inserted even when null or empty, so
		// positions still line up with fromList.
		if (!list.isEmpty() || !Strings.isNullOrEmpty(config)) {
			list.add(0, config);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Tests against the interface rather than this class, so equal values in another
		// implementation compare equal; a null argument gives false.
		if (!(obj instanceof IScmConnectionParameters)) {
			return false;
		}
		IScmConnectionParameters that = (IScmConnectionParameters)obj;
		return
			Objects.equal(this.getConfigA(), that.getConfigA()) &&
			Objects.equal(this.getConfigB(), that.getConfigB()) &&
			Objects.equal(this.getConfigC(), that.getConfigC()) &&
			Objects.equal(this.getConfigD(), that.getConfigD()) &&
			Objects.equal(this.getConfigE(), that.getConfigE());
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same five values that equals compares, which keeps the two consistent.
		return Objects.hashCode(this.getConfigA(), this.getConfigB(), this.getConfigC(), this.getConfigD(), this.getConfigE());
	}
	
	@Override
	public int compareTo(IScmConnectionParameters that)
	{
		// Orders by A, then B, through E; the first differing field decides, and a null value sorts
		// first.
		return ComparisonChain.start()
			.compare(this.getConfigA(), that.getConfigA(), Ordering.natural().nullsFirst())
			.compare(this.getConfigB(), that.getConfigB(), Ordering.natural().nullsFirst())
			.compare(this.getConfigC(), that.getConfigC(), Ordering.natural().nullsFirst())
			.compare(this.getConfigD(), that.getConfigD(), Ordering.natural().nullsFirst())
			.compare(this.getConfigE(), that.getConfigE(), Ordering.natural().nullsFirst())
			.result();
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Multi-line output headed by the runtime class name; each null field prints as "null".
		sb.append(getClass().getName() + " {\n");
		sb.append("    configA: " + getConfigA() + "\n");
		sb.append("    configB: " + getConfigB() + "\n");
		sb.append("    configC: " + getConfigC() + "\n");
		sb.append("    configD: " + getConfigD() + "\n");
		sb.append("    configE: " + getConfigE() + "\n");
		sb.append("}");
		return sb.toString();
	}
}
