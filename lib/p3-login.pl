#!/usr/bin/perl
# p3-login.pl: this project's PATRIC login script, installed by ufpa.JavaInstallerGUI
# in place of the PATRIC CLI's own. Asks for the password, posts the credentials to
# the authentication service ($P3_AUTH_URL) and saves the token to ~/.patric_token.
use strict;
use warnings;
use HTTP::Tiny;

my $url = $ENV{P3_AUTH_URL} || 'https://user.bv-brc.org/authenticate';

my $username = shift @ARGV;
unless (defined $username) {
    print 'Username: ';
    $username = <STDIN>;
    chomp $username if defined $username;
}

print 'Password: ';
my $terminal = -t STDIN;
system('stty', '-echo') if $terminal;
my $password = <STDIN>;
if ($terminal) {
    system('stty', 'echo');
    print "\n";
}
chomp $password if defined $password;

my $response = HTTP::Tiny->new->post_form($url, { username => $username, password => $password });
unless ($response->{success}) {
    print "Login failed: $response->{status} $response->{reason}\n$response->{content}\n";
    exit 1;
}

my $token_file = "$ENV{HOME}/.patric_token";
umask 077;
open(my $out, '>', $token_file) or die "Cannot write $token_file: $!\n";
print $out $response->{content};
close($out);
chmod 0600, $token_file;
print "Logged in as $username; token saved to $token_file\n";
