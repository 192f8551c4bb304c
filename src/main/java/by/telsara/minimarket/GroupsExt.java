package by.telsara.minimarket;

import java.util.ArrayList;

/**
 * Parent row of the expandable lists: a group with its goods, the transactions at the same
 * indexes as the goods, its bills, its id in the database and the total sold amount.
 */
public class GroupsExt extends Groups {

	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	private ArrayList<Trans> transList = new ArrayList<Trans>();
	private ArrayList<Bills> billsList = new ArrayList<Bills>();
	private long idFromDB;
	private long goodAmountSum;

	public ArrayList<Goods> getGoodsList() {
		return goodsList;
	}

	public void setGoodsList(ArrayList<Goods> goodsList) {
		this.goodsList = goodsList;
	}

	public ArrayList<Trans> getTransList() {
		return transList;
	}

	public void setTransList(ArrayList<Trans> transList) {
		this.transList = transList;
	}

	public ArrayList<Bills> getBillsList() {
		return billsList;
	}

	public void setBillsList(ArrayList<Bills> billsList) {
		this.billsList = billsList;
	}

	public long getIdFromDB() {
		return idFromDB;
	}

	public void setIdFromDB(long idFromDB) {
		this.idFromDB = idFromDB;
	}

	public long getGoodAmountSum() {
		return goodAmountSum;
	}

	public void setGoodAmountSum(long goodAmountSum) {
		this.goodAmountSum = goodAmountSum;
	}

}
