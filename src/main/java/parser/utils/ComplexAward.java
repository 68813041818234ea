/*
 * Holds two lists of awards, one-way and return, which start as empty linked lists, plus two
 * public boolean flags.
 */
package parser.utils;

import java.util.LinkedList;
import java.util.List;

import parser.model.Award;

public class ComplexAward {
	List<Award> onewayList;
	List<Award> returnAward;
	public boolean addO;
	public boolean addR;

	/**
	 * Both lists start empty, so the getters return a list until a setter replaces it.
	 */
	public ComplexAward() {
		onewayList = new LinkedList<>();
		returnAward = new LinkedList<>();
	}

	public List<Award> getOnewayList() {
		return onewayList;
	}

	public void setOnewayList(List<Award> onewayList) {
		this.onewayList = onewayList;
	}

	public List<Award> getReturnAward() {
		return returnAward;
	}

	public void setReturnAward(List<Award> returnAward) {
		this.returnAward = returnAward;
	}
	
}
