/*
 * Serializable container of twenty-one raw List fields and one raw HashMap, all public and all
 * created empty by the constructor, so none is null on a new instance.
 */
package app.camera;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingLists implements Serializable
{
	public List optionListA;
	public List optionListB;
	public List optionListC;
	public List optionListD;
	public List optionListE;
	public List optionListF;
	public List optionListG;
	public List optionListH;
	public List optionListI;
	public List optionListJ;
	public List optionListK;
	public List optionListL;
	public List optionListM;
	public List optionListN;
	public List optionListO;
	public List optionListP;
	public List optionListQ;
	public List optionListR;
	public List optionListS;
	public List optionListT;
	public List optionListU;
	/**
	 * Raw-typed like the lists, so its keys and values are Object and a caller must cast what it
	 * reads.
	 */
	public HashMap optionMap;

	/**
	 * Each field gets its own new ArrayList, so adding to one list never changes another.
	 */
	public SettingLists()
	{
		optionListA = new ArrayList();
		optionListB = new ArrayList();
		optionListC = new ArrayList();
		optionListD = new ArrayList();
		optionListE = new ArrayList();
		optionListF = new ArrayList();
		optionListG = new ArrayList();
		optionListH = new ArrayList();
		optionListI = new ArrayList();
		optionListJ = new ArrayList();
		optionListK = new ArrayList();
		optionListL = new ArrayList();
		optionListM = new ArrayList();
		optionListN = new ArrayList();
		optionListO = new ArrayList();
		optionListP = new ArrayList();
		optionListQ = new ArrayList();
		optionListR = new ArrayList();
		optionListS = new ArrayList();
		optionListT = new ArrayList();
		optionListU = new ArrayList();
		optionMap = new HashMap();
	}

}
