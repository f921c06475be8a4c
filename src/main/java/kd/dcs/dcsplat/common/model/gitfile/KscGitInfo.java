package kd.dcs.dcsplat.common.model.gitfile;

/**
 * 仓库中的脚本文件
 */
public class KscGitInfo extends GitlabFile {
}
