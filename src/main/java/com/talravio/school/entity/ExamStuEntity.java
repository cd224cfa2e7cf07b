/*
 * Holder of a student's exam result fields, all strings, plus a nested list. Only sum_grade,
 * stu_id, student_name, is_notify, name and list have setters, and parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

import java.util.ArrayList;

public class ExamStuEntity extends Parser {

	private String id;
	private String title;
	private String exam_time;
	private String course_name;
	/**
	 * grade, ranking and sum_grade are strings, so numeric comparisons need parsing first.
	 */
	private String grade;
	private String ranking;
	private String class_grade_ranking;
	private String sum_grade;
	private String stu_id;
	private String student_name;
	private String is_notify;
	private String name;
	/**
	 * Holds records of the same type, so one entry can nest others; it is null until setList,
	 * which stores the reference as given.
	 */
	private ArrayList<ExamStuEntity> list;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getExam_time() {
		return exam_time;
	}

	public String getCourse_name() {
		return course_name;
	}

	public String getGrade() {
		return grade;
	}

	public String getRanking() {
		return ranking;
	}

	public String getClass_grade_ranking() {
		return class_grade_ranking;
	}

	public String getSum_grade() {
		return sum_grade;
	}

	public void setSum_grade(String sum_grade) {
		this.sum_grade = sum_grade;
	}

	public String getStu_id() {
		return stu_id;
	}

	public void setStu_id(String stu_id) {
		this.stu_id = stu_id;
	}

	public String getStudent_name() {
		return student_name;
	}

	public void setStudent_name(String student_name) {
		this.student_name = student_name;
	}

	public String getIs_notify() {
		return is_notify;
	}

	public void setIs_notify(String is_notify) {
		this.is_notify = is_notify;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<ExamStuEntity> getList() {
		return list;
	}

	public void setList(ArrayList<ExamStuEntity> list) {
		this.list = list;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
